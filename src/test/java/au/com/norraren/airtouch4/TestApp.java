package au.com.norraren.airtouch4;

import java.lang.reflect.Field;

import au.com.norraren.airtouch4.data.AirTouchConfig;
import au.com.norraren.airtouch4.data.AirTouchData;
import au.com.norraren.airtouch4.tools.ActivityManageTool;
import au.com.norraren.airtouch4.tools.CommTool;

/**
 * The app keeps its state in singletons; each test starts from a fresh install.
 */
public final class TestApp {
    private TestApp() {
    }

    public static void reset() throws Exception {
        CommTool.instance().setConnection(null);
        clear(AirTouchConfig.class, "mInstance");
        clear(AirTouchData.class, "mInstance");
        clear(CommTool.class, "mInstance");
        clear(ActivityManageTool.class, "mInstance");
    }

    private static void clear(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
