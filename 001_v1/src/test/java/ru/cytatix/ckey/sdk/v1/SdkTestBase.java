package ru.cytatix.ckey.sdk.v1;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;


import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import ru.cytatix.ckey.sdk.v1.stub.StubServer;
import ru.cytatix.ckey.sdk.v1.utils.Error;
import ru.cytatix.ckey.sdk.v1.utils.InitCallback;

/**
 * Starts the SDK under Robolectric and the stand-in server on 127.0.0.1 for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected Application app;
    protected CKey sdk;
    protected StubServer server;

    @Before
    public void startSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CKey.instance = null;
        AtomicReference<CKey> started = new AtomicReference<>();
        CKey.init(app, new InitCallback() {
            @Override
            public void success(CKey sdk) {
                started.set(sdk);
            }

            @Override
            public void error(Error error) {
                fail(error.getMessage());
            }
        });
        await(() -> started.get() != null);
        sdk = started.get();
        server = new StubServer();
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds, for ten seconds at most.
     */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /**
     * Waits for the value that a callback sets.
     */
    protected static <T> T awaitValue(AtomicReference<T> value) {
        await(() -> value.get() != null);
        assertNotNull(value.get());
        return value.get();
    }
}
