/*
 * Reads Android system properties by reflectively calling android.os.SystemProperties.get, through
 * one shared instance.
 */
package system.props;

public class SystemProps {
    public static final SystemProps instance = new SystemProps();

    // 返回单例
    public static SystemProps getInstance() {
        return instance;
    }

    public String getProperty(String propertyKey) {
        String value = null;
        // Any failure, such as a missing class or method, is swallowed, so the method returns
        // null.
        try {
            value = (String)Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class)
                    .invoke(null, propertyKey);
        } catch (Throwable ignored) {
        }
        return value;
    }
}
