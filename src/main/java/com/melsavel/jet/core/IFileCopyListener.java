package com.melsavel.jet.core;

/**
 * Told by AsyncFileTask, on the UI thread, whether its copy succeeded.
 */
public interface IFileCopyListener
{
	/**
	 * False when the copy fails, such as for a missing source file.
	 */
	public void onCopyComplete(boolean a_Success);
}
