/*
 * Holds one zzbkd built from the context and AdConfig, and forwards start and the country-code
 * check to its zza and zzb methods.
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.internal.ads.zzbkd;

public final class AdWrapper
{
    private final zzbkd client;

    public AdWrapper( final Context context, final AdConfig config )
    {
        client = new zzbkd( context, config );
    }

    public void start()
    {
        client.zza();
    }

    public boolean isAllowed( final String countryCode )
    {
        return client.zzb( countryCode );
    }
}
