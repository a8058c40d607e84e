/*
 * Declares the Binder interface for a Custom Tabs service and a client-side proxy that speaks its
 * wire format. Stub.asInterface returns the in-process implementation when the binder has one for
 * the descriptor, and otherwise wraps the binder in Proxy. Each Proxy method writes the descriptor
 * and its arguments into a pooled Parcel and calls transact with a fixed code. It then rethrows
 * any remote exception from the reply, reads an int as the boolean result and recycles both
 * parcels.
 */
package customtabs;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public
interface CustomTabsService extends IInterface {
    
    public
    boolean mayLaunchUrl(CustomTabsCallback callback,
                      Uri url, Bundle extras, List otherLikelyBundles) throws RemoteException;
    
    public
    boolean warmup(long flags) throws RemoteException;
    
    public
    boolean newSession(CustomTabsCallback callback)
            throws RemoteException;
    
    public
    static
    abstract class Stub extends Binder implements CustomTabsService {
        
        public static
        CustomTabsService asInterface
                (IBinder binder)
        {
            // A null binder yields null, so callers must check the result.
            if (binder == null) {
                return null;
            }
            // This descriptor string must match the one the service registers and checks, or the
            // local lookup misses and the remote side will not accept the call.
            IInterface localInterface = binder.queryLocalInterface("android.support.customtabs.ICustomTabsService");
            if ((localInterface != null) && ((localInterface instanceof CustomTabsService))) {
                return (CustomTabsService)localInterface;
            }
            return new CustomTabsService.Stub.Proxy(binder);
        }
        
        private
        static
        class Proxy
                implements CustomTabsService
        {
            private IBinder mRemote;
            
            Proxy
                    (IBinder remote)
            {
                this.mRemote = remote;
            }
            
            public
            IBinder asBinder()
            {
                return this.mRemote;
            }
    
            @Override
            public
            boolean mayLaunchUrl(CustomTabsCallback callback,
                               Uri url, Bundle extras, List otherLikelyBundles) throws RemoteException {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // A null callback is sent as a null binder.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    if (url != null)
                    {
                        // Each nullable argument is preceded by 1 or 0 so the receiver knows
                        // whether a parcelable follows. The write order must match the order in
                        // which the service reads.
                        data.writeInt(1);
                        url.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    if (extras != null)
                    {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    data.writeTypedList(otherLikelyBundles);
                    // 4 is the transaction code for this call and must equal the service's code.
                    // Flags 0 makes the call synchronous, so it waits for the reply.
                    this.mRemote.transact(4, data, reply, 0);
                    // Rethrows an exception the service recorded before any result is read.
                    reply.readException();
                    
                    // Any nonzero reply means true; only 0 gives false.
                    int i = reply.readInt();
                    if (i == 0) {
                        result = false;
                    }
                    return result;
                }
                finally
                {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public
            boolean warmup(long flags) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // The flags value goes across unchanged as a 64-bit long.
                    data.writeLong(flags);
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                    
                    int i = reply.readInt();
                    if (i != 0) {
                        result = true;
                    }
                    return result;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public
            boolean newSession(CustomTabsCallback callback) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Follows the same transaction pattern as mayLaunchUrl, with code 3 and the
                    // callback binder as the only argument.
                    this.mRemote.transact(3, data, reply, 0);
                    reply.readException();
                    
                    int i = reply.readInt();
                    if (i != 0) {
                        result = true;
                    }
                    return result;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
