/*
 * Maps binder transaction codes to method names for one interface descriptor. It reflects once
 * over the generated Stub class at construction, and getTransactionName then looks codes up in the
 * resulting map.
 */
package ipc.transaction;

import java.lang.reflect.Field;
import java.util.HashMap;

public class TransactionNameResolver implements TransactionNames {
    private HashMap<Integer, String> codeToName = new HashMap<Integer, String>();
    private String descriptor;

    TransactionNameResolver(String interfaceDescriptor) {
        descriptor = interfaceDescriptor;
        loadTransactionNames();
    }

    // Reads the TRANSACTION_ constants of the interface's Stub class to map codes to method names
    private void loadTransactionNames() {
        Class<?> stubClass = null;
        try {
            // If the class is missing or a field cannot be read, the stack trace is printed and
            // the map keeps only the entries added before the failure.
            stubClass = Class.forName(descriptor + "$Stub");
            Field[] fields = stubClass.getDeclaredFields();
            for (Field field : fields) {
                if (field.getName().startsWith("TRANSACTION_")) {
                    field.setAccessible(true);
                    // The fields are static, so the object argument is ignored.
                    int code = field.getInt(stubClass);
                    // For example, TRANSACTION_getName is stored as getName.
                    String name = field.getName()
                            .replaceFirst("TRANSACTION_", "");
                    codeToName.put(code, name);
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getDescriptor() {
        return descriptor;
    }

    @Override
    public String getTransactionName(int code) {
        String name = null;
        // Codes not found in the map give null.
        if (codeToName.containsKey(code))
            name = codeToName.get(code);

        return name;
    }
}
