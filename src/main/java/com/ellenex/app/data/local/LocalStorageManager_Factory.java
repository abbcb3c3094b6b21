/*
 * Builds LocalStorageManager objects for Dagger. The Context and Gson providers are stored at
 * construction, and each get() call pulls a fresh value from both and passes them to newInstance.
 */
package com.ellenex.app.data.local;

import android.content.Context;

import com.google.gson.Gson;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LocalStorageManager_Factory implements Factory<LocalStorageManager> {
  private final Provider<Context> contextProvider;

  private final Provider<Gson> gsonProvider;

  public LocalStorageManager_Factory(Provider<Context> contextProvider,
      Provider<Gson> gsonProvider) {
    this.contextProvider = contextProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public LocalStorageManager get() {
    // No caching happens here, so every get() call constructs a separate LocalStorageManager from
    // whatever the two providers return at that moment.
    return newInstance(contextProvider.get(), gsonProvider.get());
  }

  public static LocalStorageManager_Factory create(Provider<Context> contextProvider,
      Provider<Gson> gsonProvider) {
    return new LocalStorageManager_Factory(contextProvider, gsonProvider);
  }

  public static LocalStorageManager newInstance(Context context, Gson gson) {
    return new LocalStorageManager(context, gson);
  }
}
