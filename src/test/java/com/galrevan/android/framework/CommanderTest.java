/*
 * Checks that Commander hands out a new RequestHandler for the name "fm.request" on every lookup
 * and null for an unknown name, and that Configure turns numbered property keys into lists. The
 * Configure tests get around the bundled asset in two ways. One builds the object by reflection
 * and injects its own Properties. The other loads the class through a separate class loader that
 * hides FMConfig.ini, to observe the empty configuration.
 */
package com.galrevan.android.framework;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galrevan.android.framework.request.RequestHandler;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CommanderTest {

    @Test
    public void requestHandlerIsRegisteredAndFreshPerCall() {
        IFMHandler first = Commander.instance().handlerWithName("fm.request");
        IFMHandler second = Commander.instance().handlerWithName("fm.request");
        assertTrue(first instanceof RequestHandler);
        assertTrue(second instanceof RequestHandler);
        // Each lookup builds a new handler, so two callers never share one handler's state.
        assertNotSame(first, second);
        assertNull(Commander.instance().handlerWithName("fm.unknown"));
    }

    @Test
    public void configureGroupsNumberedKeysAndGathersLists() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("xy", "not in a group");
        properties.setProperty("x.1.a", "1");
        properties.setProperty("x.1.b", "2");
        properties.setProperty("x.2.a", "3");
        properties.setProperty("k.1", "u");
        properties.setProperty("k.2", "v");
        properties.setProperty("single", "s");
        // The constructor is called by reflection and the private "properties" field is then
        // replaced, so only the keys set above are seen.
        Configure configure = ReflectionHelpers.callConstructor(Configure.class);
        ReflectionHelpers.setField(configure, "properties", properties);

        // "xy" is no group key; on a pool thread, so that a lookup that never ends fails the test
        assertEquals(asList(Map.of("a", "1", "b", "2"), Map.of("a", "3")),
                CompletableFuture.supplyAsync(() -> configure.getList("x")).get(5, TimeUnit.SECONDS));
        // A prefix with no numbered keys gives null, not an empty list.
        assertNull(configure.getList("none"));
        // Numbered keys with no further suffix become a plain list of their values, in number
        // order: "k.1" then "k.2". A key that is not numbered returns its single string.
        assertEquals(asList("u", "v"), configure.get("k"));
        assertEquals("s", configure.get("single"));
        assertNull(configure.get("none"));
    }

    @Test
    public void configureWithoutItsAssetIsEmpty() throws Exception {
        // A null parent makes this loader define Configure again from target/classes, apart from
        // the copy already loaded. Any resource name ending in FMConfig.ini is reported as absent.
        ClassLoader withoutAsset = new URLClassLoader(new URL[] {new File("target/classes").toURI().toURL()}, null) {
            @Override
            public URL getResource(String name) {
                return name.endsWith("FMConfig.ini") ? null : super.getResource(name);
            }
        };
        // The class from this loader differs from Configure.class, so a cast would fail and
        // instance() must be called by reflection.
        Object configure = Class.forName(Configure.class.getName(), true, withoutAsset).getMethod("instance").invoke(null);
        // With the asset hidden, getString on a key the asset would define returns null.
        assertNull(configure.getClass().getMethod("getString", String.class).invoke(configure, "ui.design.width"));
    }
}
