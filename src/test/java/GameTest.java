import org.junit.After;

/** Each test launches its own MIDlet into `m`; it is ended after the test. */
public abstract class GameTest {
    protected Mid m;

    @After
    public void endMidlet() throws Exception {
        // A launch that failed before assigning m leaves it null.
        if (m != null) {
            m.close();
        }
    }
}
