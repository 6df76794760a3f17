/*
 * Tests DataSource against a datasource.properties file in a temporary folder that user.dir points
 * to. Each test first clears the class's static loaded flag by reflection, so no settings carry
 * over. The login test drives the Swing window from this thread while a daemon thread blocks in
 * the constructor.
 */
package cmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataSourceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String userDir;

    /**
     * user.dir is saved here and restored after the test, because System properties outlive the
     * test and would redirect every later file lookup.
     */
    @Before
    public void useTemporaryFolder() throws Exception {
        // The settings are static and load once, so each test starts from an unloaded class.
        Field loaded = DataSource.class.getDeclaredField("loadedProperties");
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
        userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", folder.getRoot().getPath());
    }

    @After
    public void restoreUserDir() {
        System.setProperty("user.dir", userDir);
    }

    /**
     * Joins the lines with newlines and writes them in ISO-8859-1, replacing any earlier file.
     */
    private void writeProperties(String... lines) throws IOException {
        Files.write(new File(folder.getRoot(), "datasource.properties").toPath(),
                String.join("\n", lines).getBytes("ISO-8859-1"));
    }

    @Test
    public void readsTheFourSettings() throws Exception {
        writeProperties("datasource.classname=org.h2.Driver", "datasource.url=jdbc:h2:mem:db",
                "datasource.user=alice", "datasource.password=secret");
        new DataSource();
        assertEquals("org.h2.Driver", DataSource.getClassName());
        assertEquals("jdbc:h2:mem:db", DataSource.getURL());
        assertEquals("alice", DataSource.getUserName());
        assertEquals("secret", DataSource.getPassword());
    }

    @Test
    public void tellsWhatIsWrongWithTheFile() throws Exception {
        // With no file written yet, the message must name the full path inside the temporary
        // folder.
        expectFailure("Failed to find the datasource.properties file ("
                + new File(folder.getRoot(), "datasource.properties").getPath() + ")");
        String[] keys = {"classname", "url", "user", "password"};
        // Each pass leaves one key out and gives the other three the value x; for missing = url
        // the file holds classname, user and password only.
        for (String missing : keys) {
            StringBuilder file = new StringBuilder();
            for (String key : keys)
                if (!key.equals(missing))
                    file.append("datasource.").append(key).append("=x\n");
            writeProperties(file.toString());
            expectFailure("No datasource." + missing + " property defined");
        }
    }

    /**
     * fail throws an AssertionError, which the DataSourceException catch does not take, so a
     * constructor that succeeds fails the test.
     */
    private void expectFailure(String message) {
        try {
            new DataSource();
            fail("expected: " + message);
        } catch (DataSourceException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test(timeout = 60000)
    public void asksForUserAndPasswordWhenOneIsEmpty() throws Exception {
        writeProperties("datasource.classname=org.h2.Driver", "datasource.url=jdbc:h2:mem:db",
                "datasource.user=alice", "datasource.password=");
        // The constructor waits for the login, so it runs on its own thread; being a daemon, a
        // stuck loader cannot keep the JVM alive.
        Thread loader = new Thread(() -> {
            try {
                new DataSource();
                // Once logged in, a second DataSource keeps the typed values and asks no more.
                new DataSource();
            } catch (DataSourceException e) {
                throw new RuntimeException(e);
            }
        });
        loader.setDaemon(true);
        loader.start();

        JFrame first = awaitLoginWindow(null);
        // Swing components are touched on the event dispatch thread; pressing Log in on the window
        // as opened must close it and open a second one.
        SwingUtilities.invokeAndWait(() -> find(first, JButton.class, "Log in").doClick());

        JFrame second = awaitLoginWindow(first);
        assertFalse(first.isDisplayable());
        SwingUtilities.invokeAndWait(() -> {
            // The user field comes before the password field, which is a JTextField too.
            find(second, JTextField.class, null).setText("bob");
            JPasswordField password = find(second, JPasswordField.class, null);
            password.setText("hunter2");
            // A typed Enter on the password field must submit the login just as the button does.
            password.dispatchEvent(new KeyEvent(password, KeyEvent.KEY_TYPED,
                    System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '\n'));
        });

        // After the join the typed values must have replaced the file's user and password, while
        // the class name still comes from the file.
        loader.join(30000);
        assertFalse("the call still waits after the login", loader.isAlive());
        assertEquals("bob", DataSource.getUserName());
        assertEquals("hunter2", DataSource.getPassword());
        assertEquals("org.h2.Driver", DataSource.getClassName());
    }

    /** Waits for a showing login window other than the given one. */
    private static JFrame awaitLoginWindow(JFrame previous) throws Exception {
        // Polls every 50 ms for up to 30 seconds; getFrames also lists hidden or disposed frames,
        // so only a showing, titled one other than previous counts.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (Frame frame : Frame.getFrames())
                if (frame != previous && frame.isShowing()
                        && "Your program title".equals(frame.getTitle())) {
                    assertNotNull(find(frame, JLabel.class, "Welcome!"));
                    return (JFrame) frame;
                }
            Thread.sleep(50);
        }
        fail("the login window did not open");
        // fail always throws, so this return only satisfies the compiler.
        return null;
    }

    /** Finds the first component of the type, with the given text unless that is null. */
    private static <T extends Component> T find(Container parent, Class<T> type, String text) {
        // Searches depth first in component order; text is only compared for JButton and JLabel,
        // so a non-null text never matches any other type.
        for (Component child : parent.getComponents()) {
            if (type.isInstance(child) && (text == null
                    || text.equals(child instanceof JButton ? ((JButton) child).getText()
                    : child instanceof JLabel ? ((JLabel) child).getText() : null)))
                return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
