package gr.brimeza.databases.flavours;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * A GoogleMap whose Play services side records the markers it is given: Play services (the map's
 * host) are absent here, so the map views never hand the app a map of their own.
 */
class FakeMap {

    final List<MarkerOptions> markers = new ArrayList<>();
    final GoogleMap map;

    FakeMap() {
        // The factories hand their arguments back, wrapped, in place of Play services' objects.
        BitmapDescriptorFactory.zza(wrapping(zze.class));
        CameraUpdateFactory.zza(wrapping(ICameraUpdateFactoryDelegate.class));
        map = new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IGoogleMapDelegate.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addMarker"))
                        markers.add((MarkerOptions) args[0]);
                    return null;
                }));
    }

    /** The resource id that a marker's icon was made from. */
    static int iconResource(MarkerOptions marker) {
        return (Integer) ObjectWrapper.unwrap(marker.getIcon().zzb());
    }

    private <T> T wrapping(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> method.getReturnType() == IObjectWrapper.class
                        ? ObjectWrapper.wrap(args == null ? null : args[0]) : null));
    }
}
