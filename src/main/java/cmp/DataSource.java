/*
 * Loads the database driver class name, URL, user name and password from a datasource.properties
 * file in the working directory into static fields. The constructor and the four static getters
 * read the file only while the settings have not yet loaded. When the user name or password value
 * is empty, the loading thread opens a Swing login window on the event dispatch thread and sleeps
 * until that window stores the typed values and interrupts it. The loop repeats while either value
 * is still empty. Login and DataSource share the static credential fields and the loadingThread
 * reference. A missing or unreadable file, or any missing key, raises DataSourceException.
 */
package cmp;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class DataSource {

    /**
     * Set to true only after all four keys are read and both credentials are non-empty, so a load
     * that throws leaves it false and the next call reads the file again.
     */
    private static boolean loadedProperties = false;
    private static String className = null;
    private static String url = null;
    private static String userName = null;
    private static String password = null;
    //Property Keys
    private static final String CLASS_NAME_KEY = "datasource.classname";
    private static final String URL_KEY = "datasource.url";
    private static final String USERNAME_KEY = "datasource.user";
    private static final String PASSWORD_KEY = "datasource.password";

    /**
     * The thread waiting in loadProperties, which Login interrupts
     */
    private static Thread loadingThread;

    /**
     * Default constructor for a <code>DataSource</code> Object
     *
     * @throws DataSourceException If it cannot find the datasource.properties file
     */

    public DataSource() throws DataSourceException
    {
        // Like the getters, reads the file only until the settings have loaded once.
        if (!loadedProperties)
        {
            loadProperties();
        }
    }

    /**
     * Loads all stored properties for the connection to the database.
     *
     * @throws DataSourceException If it cannot find the datasource.properties file
     */
    private static void loadProperties() throws DataSourceException
    {
        Properties props;

        // Gets the datasource properties file
        final File propertiesFile = new File(
                System.getProperty("user.dir"), "datasource.properties");
        //Throw the exception if it doesn't exist
        if (!propertiesFile.exists())
        {
            throw new DataSourceException(
                    "Failed to find the datasource.properties file ("
                            + propertiesFile.getPath() + ")");
        }
        FileInputStream fis;
        //Reading the file
        try
        {
            // This can still throw even after the exists check, for example when the path is a
            // directory or cannot be opened for reading.
            fis = new FileInputStream(propertiesFile);
        } catch (FileNotFoundException fnfe)
        {
            throw new DataSourceException(
                    "Failed to find the datasource.properties file ("
                            + propertiesFile.getPath() + ")");
        }

        // The finally block closes the stream on every path out, including the missing-key
        // exceptions thrown below.
        try
        {
            props = new Properties();
            try
            {
                props.load(fis);
            } catch (IOException ioe)
            {
                ioe.printStackTrace();
                // The stack trace is printed here because the new exception carries only the
                // IOException's message, not its cause.
                throw new DataSourceException(
                        "Error while reading properties file: " + ioe.getMessage());
            }

            //Stores the datasource's className
            if (props.containsKey(CLASS_NAME_KEY))
                className = props.getProperty(CLASS_NAME_KEY);
            else throw new DataSourceException(
                    "No datasource.classname property defined");
            //Stores the datasource's URL
            if (props.containsKey(URL_KEY))
                url = props.getProperty(URL_KEY);
            else throw new DataSourceException(
                    "No datasource.url property defined");

            //Username management
            if (props.containsKey(USERNAME_KEY))
                userName = props.getProperty(USERNAME_KEY);
            else throw new DataSourceException(
                    "No datasource.user property defined");

            //Password management
            if (props.containsKey(PASSWORD_KEY))
                password = props.getProperty(PASSWORD_KEY);
            else throw new DataSourceException(
                    "No datasource.password property defined");

            //Login window if some of the data is not defined
            while (password.length() == 0 || userName.length() == 0)
            {
                // A key that is present but blank, such as "datasource.user=", yields "" and
                // enters this loop. The current thread is recorded so tryLogIn interrupts exactly
                // the thread that is about to sleep.
                loadingThread = Thread.currentThread();
                // Each pass builds a new window, and its constructor overwrites Login's static
                // frame, button and text fields.
                final Login login = new Login();

                Runnable runnable = new Runnable()
                {
                    public void run()
                    {
                        login.createAndShowGUI();
                    }
                };
                // The window is built on the event dispatch thread because this thread blocks
                // right after.
                SwingUtilities.invokeLater(runnable);

                // Sleeping for Long.MAX_VALUE in effect waits only for an interrupt. If tryLogIn
                // interrupts before the sleep starts, the pending interrupt makes sleep throw at
                // once. Either way the while condition then re-checks the values tryLogIn wrote,
                // and a still-empty value opens another window.
                try
                {

                    //This stops the current thread until being interrupted externally
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException ie)
                { // Interrupted by the Login class.
                }

            }

            // This is reached only after the loop ends with non-empty credentials, so later
            // getters skip the file.
            loadedProperties = true;

        } finally
        {
            try
            {
                // A failure to close is ignored so it cannot replace an exception already thrown
                // above or undo a successful load.
                fis.close();
            } catch (IOException ioe)
            {
                // Ignore
            }
        }

    }

    /**
     * Gets the databaseDriver classname.
     *
     * @return classname
     * @throws DataSourceException if it cannot load the properties
     */
    public static String getClassName() throws DataSourceException
    {
        // A earlier failed load may have left some fields filled, but the flag is still false, so
        // this reloads before returning anything.
        if (!loadedProperties)
        {
            loadProperties();
        }

        return className;
    }

    /**
     * Gets the URL of the database.
     *
     * @return database's URL
     * @throws DataSourceException if it cannot load the properties
     */
    public static String getURL() throws DataSourceException
    {
        if (!loadedProperties)
        {
            loadProperties();
        }

        return url;
    }

    /**
     * Get the username for the database.
     *
     * @return username
     * @throws DataSourceException if it cannot load the properties
     */
    public static String getUserName() throws DataSourceException
    {
        if (!loadedProperties)
        {
            loadProperties();
        }

        return userName;
    }

    /**
     * Password of the database.
     *
     * @return password
     * @throws DataSourceException if it cannot load the properties
     */
    public static String getPassword() throws DataSourceException
    {
        if (!loadedProperties)
        {
            loadProperties();
        }

        return password;
    }

    /**
     * Login GUI's class
     *
     */
    private static class Login implements ActionListener
    {

        private JLabel lblTitulo = new JLabel("Welcome!", SwingConstants.CENTER);
        /**
         * These are static, so tryLogIn, which reads them, uses the controls of whichever Login
         * was constructed most recently.
         */
        private static JButton btnLogIn;
        private JButton btnExit;
        private JLabel lblUsername;
        private JLabel lblPassword;
        private JLabel lblStatus = new JLabel("", SwingConstants.CENTER);
        private static JPasswordField txtPassword;
        private static JTextField txtUsername;
        private static JFrame frame;
        private JPanel panel;
        private Font fntTitulo;
        private GridBagConstraints gridBag;

        public Login()
        {
            // pack() in createAndShowGUI later replaces this size with the panel's preferred size
            // and keeps the location.
            frame = new JFrame("Your program title");
            frame.setBounds(500, 100, 1600, 500);
            btnLogIn = new JButton("Log in");
            btnLogIn.addActionListener(this);
            btnExit = new JButton("Exit");
            btnExit.addActionListener(this);
            lblUsername = new JLabel("Username:");
            lblPassword = new JLabel("Password:");
            panel = new JPanel();
            panel.setLayout(new GridBagLayout());
            txtPassword = new JPasswordField();
            txtPassword.addKeyListener(new KeyAdapter()
            {
                @Override
                public void keyTyped(KeyEvent evt)
                {
                    // keyTyped reports Enter as the character '\n', whose value 10 equals
                    // VK_ENTER, so pressing Enter in the password field logs in just like the
                    // button.
                    if (evt.getKeyChar() == KeyEvent.VK_ENTER)
                        tryLogIn();
                }
            });
            txtUsername = new JTextField();
            gridBag = new GridBagConstraints();
            fntTitulo = new Font("Arial", Font.BOLD, 24);
            lblTitulo.setFont(fntTitulo);
        }

        /**
         * Creates the Frame
         */
        public void createAndShowGUI()
        {
            // Closing the window ends the JVM, as Exit does, so the sleeping loader only resumes
            // through tryLogIn.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

            // Adds all components
            gridBag.fill = GridBagConstraints.HORIZONTAL;
            // The same constraints object is reused for every add, and each field keeps its last
            // value. The title spans three columns, so later rows must set gridwidth back to 1.
            // GridBagLayout copies the constraints on each add, so the later changes do not move
            // components already added.
            gridBag.gridwidth = 3;
            gridBag.insets = new Insets(25, 40, 40, 30);
            panel.add(lblTitulo, gridBag);

            gridBag.insets = new Insets(5, 40, 10, 30);
            gridBag.fill = GridBagConstraints.HORIZONTAL;
            gridBag.gridx = 0;
            gridBag.gridy = 1;
            gridBag.gridwidth = 1;
            panel.add(lblUsername, gridBag);
            gridBag.gridx = 1;
            panel.add(txtUsername, gridBag);

            gridBag.gridx = 0;
            gridBag.gridy = 2;
            panel.add(lblPassword, gridBag);
            gridBag.gridx = 1;
            panel.add(txtPassword, gridBag);

            gridBag.gridx = 0;
            gridBag.gridy = 3;
            panel.add(btnLogIn, gridBag);
            gridBag.gridx = 1;
            panel.add(btnExit, gridBag);

            // Sets labels and text areas positions
            gridBag.fill = GridBagConstraints.HORIZONTAL;
            // The status label sits in row 5, starting at column 1 and spanning two columns.
            gridBag.gridwidth = 2;
            gridBag.gridy = 5;
            gridBag.gridx = 1;
            panel.add(lblStatus, gridBag);

            panel.setBackground(new Color(210, 119, 221));
            frame.getContentPane().add(panel);
            frame.pack();
            frame.setVisible(true);
        }
        
        public void tryLogIn() {
        	// This writes the outer class's static fields from the event dispatch thread. Empty
        	// input is accepted here, and the loading loop prompts again if either value is empty.
        	// The fields are written before the interrupt, and an interrupt happens-before the
        	// interrupted thread detects it, so the woken loop sees these values.
        	userName = txtUsername.getText();
            password = new String(txtPassword.getPassword());
            loadingThread.interrupt();
            frame.dispose();
        }

        public void actionPerformed(ActionEvent event)
        {
            // A single event's source can match at most one button, so these two checks never both
            // run their bodies.
            if (event.getSource() == btnLogIn)
            {
                tryLogIn();
            }
            if (event.getSource() == btnExit)
            {
                System.exit(0);
            }
        }
    }

}
