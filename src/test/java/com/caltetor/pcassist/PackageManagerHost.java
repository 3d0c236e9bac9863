package com.caltetor.pcassist;

import android.app.ApplicationPackageManager;
import android.content.pm.IPackageDataObserver;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Robolectric's package manager, which stands in for Android's, takes a request to free storage
 * and never answers it; Android clears the apps' caches and tells the observer. This answers as
 * Android does once the (stand-in) caches are cleared.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class PackageManagerHost extends ShadowApplicationPackageManager {

	@Implementation
	@Override
	protected void freeStorageAndNotify(long freeStorageSize, IPackageDataObserver observer) {
		freeStorageAndNotify(null, freeStorageSize, observer);
	}

	@Implementation
	@Override
	protected void freeStorageAndNotify(String volumeUuid, long freeStorageSize, IPackageDataObserver observer) {
		try {
			if (observer != null)
				observer.onRemoveCompleted(null, true);
		} catch (RemoteException e) {
			throw new IllegalStateException(e);
		}
	}
}
