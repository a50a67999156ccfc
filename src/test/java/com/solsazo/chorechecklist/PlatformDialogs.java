package com.solsazo.chorechecklist;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Managed dialogs as the platform shows them: created before they are prepared (Robolectric's own
 * showDialog prepares them first). Set for every test in robolectric.properties.
 */
@Implements(Activity.class)
public class PlatformDialogs extends ShadowActivity {
	@RealObject Activity activity;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(DirectActivity.class, activity).showDialog(id, args);
	}

	@ForType(Activity.class)
	interface DirectActivity {
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
