// Stand-in for the host platform's bundle registry. The Google Cloud SDK bundle is the Firestore
// client jar on the class path: its name and version come from that jar's manifest.
package org.eclipse.core.runtime;

import com.google.cloud.firestore.Firestore;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Hashtable;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class Platform {

    public static Bundle getBundle(String symbolicName) {
        // Only this one name is known here; any other name gives null, even for bundles that the
        // real Eclipse registry holds.
        if (!"org.jkiss.bundle.gcp-sdk".equals(symbolicName)) {
            return null;
        }
        Attributes manifest;
        URL jar = Firestore.class.getProtectionDomain().getCodeSource().getLocation();
        try (JarInputStream stream = new JarInputStream(jar.openStream())) {
            manifest = stream.getManifest().getMainAttributes();
        } catch (Exception e) {
            throw new IllegalStateException("Can't read the manifest of " + jar, e);
        }
        Hashtable<String, String> headers = new Hashtable<>();
        headers.put("Bundle-SymbolicName", symbolicName);
        headers.put("Bundle-Name", manifest.getValue("Implementation-Title"));
        headers.put("Bundle-Version", manifest.getValue("Implementation-Version"));
        Version version = Version.parseVersion(headers.get("Bundle-Version"));
        // Bundle methods other than these three throw in this stub.
        return (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] {Bundle.class},
            (proxy, method, args) -> switch (method.getName()) {
                case "getHeaders" -> headers;
                case "getVersion" -> version;
                case "getSymbolicName" -> symbolicName;
                default -> throw new UnsupportedOperationException(method.getName());
            });
    }
}
