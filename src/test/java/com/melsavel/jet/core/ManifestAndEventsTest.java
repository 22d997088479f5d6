/*
 * Checks how ManifestManager reads the app's manifest meta-data (int, boolean, plain and salted
 * encoded strings) and how EventExchange hands a Trigger only to the receivers registered for that
 * id, in their registration order. Both are singletons reached through getInstance.
 */
package com.melsavel.jet.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ManifestAndEventsTest {
	@Test
	public void manifestValuesAreReadFromTheApplicationsMetaData() {
		JetNativeActivity activity = Robolectric.buildActivity(JetNativeActivity.class).setup().get();
		ManifestManager manifest = ManifestManager.getInstance();
		// obb_version comes from the app's own manifest; jet_secret is absent until the test adds
		// it.
		assertTrue(manifest.containsKey("obb_version"));
		assertEquals(1, manifest.getInt("obb_version"));
		assertFalse(manifest.containsKey("jet_secret"));

		// The salt is read by reflection so the test encodes with the same salt that
		// getEncodedString decodes with.
		String salt = ReflectionHelpers.getStaticField(ManifestManager.class, "JET_SALT");
		Bundle metaData = shadowOf(activity.getPackageManager())
				.getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
		// Values put into the meta-data bundle after the manager was fetched are still seen by its
		// getters.
		metaData.putBoolean("AllowScreenOff", true);
		metaData.putString("store", "main store");
		metaData.putString("jet_secret", ManifestManager.encodeString("a secret value", salt));
		assertTrue(manifest.getBoolean("AllowScreenOff"));
		assertEquals("main store", manifest.getString("store"));
		assertEquals("a secret value", manifest.getEncodedString("jet_secret"));
		// Encoding and then decoding with the same key, here "k", gives the original text back.
		assertEquals("a secret value", ManifestManager.decodeString(ManifestManager.encodeString("a secret value", "k"), "k"));
	}

	@Test
	public void eventReceiversAreCalledInOrderForTheirIdOnly() {
		final List<String> calls = new ArrayList<String>();
		final EventParameterContainer params = new EventParameterContainer();
		// Two receivers share id 101: a Trigger of 102 must reach neither, and a Trigger of 101
		// must call first, then second, each with the same params object.
		for (final String name : new String[] { "first", "second" }) {
			EventExchange.getInstance().Register(101, new IEventReceiver() {
				public void ReceiveEvent(Integer eventId, EventParameterContainer a_params) {
					calls.add(name + " " + eventId + " " + (a_params == params));
				}
			});
		}
		EventExchange.getInstance().Trigger(102, params);
		EventExchange.getInstance().Trigger(101, params);
		assertEquals(List.of("first 101 true", "second 101 true"), calls);
	}
}
