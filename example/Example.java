/*
 * Prints the driver class, URL, user and password through DataSource's static getters, one padded
 * label per line; main declares DataSourceException, so a loading failure ends the program.
 */
import cmp.DataSource;
import cmp.DataSourceException;

/**
 * Reads datasource.properties from the working directory and prints its four values. The user
 * and password in the file beside this class are empty, so the login window asks for them.
 */
public class Example {

    public static void main(String[] args) throws DataSourceException {
        System.out.println("Driver:   " + DataSource.getClassName());
        System.out.println("URL:      " + DataSource.getURL());
        System.out.println("User:     " + DataSource.getUserName());
        System.out.println("Password: " + DataSource.getPassword());
    }
}
