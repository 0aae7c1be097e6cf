/*
 * Turns each CommandListener callback into a string, its name plus its deep-printed arguments, and
 * appends it in call order.
 */
package mpos.sdk.lib;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mpos.sdk.lib.interfaces.CommandListener;

/** A CommandListener that records each callback as "name[arguments]". */
public class Calls {
    public final List<String> list = new ArrayList<String>();
    public final CommandListener listener = (CommandListener) Proxy.newProxyInstance(
            Calls.class.getClassLoader(), new Class<?>[] {CommandListener.class}, (proxy, method, args) -> {
                // Array arguments print element by element, as in [[VISA/, MC]]; a callback
                // without arguments gets null args, so it is recorded as its name followed by
                // null.
                list.add(method.getName() + Arrays.deepToString(args));
                return null;
            });
}
