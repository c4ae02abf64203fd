package com.galrevan.android.framework;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galrevan.android.framework.request.RequestHandler;

import java.util.Map;
import java.util.Properties;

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
        assertNotSame(first, second);
        assertNull(Commander.instance().handlerWithName("fm.unknown"));
    }

    @Test
    public void configureGroupsNumberedKeysAndGathersLists() {
        Properties properties = new Properties();
        properties.setProperty("x.1.a", "1");
        properties.setProperty("x.1.b", "2");
        properties.setProperty("x.2.a", "3");
        properties.setProperty("k.1", "u");
        properties.setProperty("k.2", "v");
        properties.setProperty("single", "s");
        Configure configure = ReflectionHelpers.callConstructor(Configure.class);
        ReflectionHelpers.setField(configure, "properties", properties);

        assertEquals(asList(Map.of("a", "1", "b", "2"), Map.of("a", "3")), configure.getList("x"));
        assertNull(configure.getList("none"));
        assertEquals(asList("u", "v"), configure.get("k"));
        assertEquals("s", configure.get("single"));
        assertNull(configure.get("none"));
    }
}
