/*
 * Sends text commands about one subscribed DataSource through a shared SRFSCommandClient, each
 * addressed by the identifier that client returns for the source. Readers send config?, read? or
 * write! and scan the space-separated reply for the token after a matching key. Writers turn int,
 * long, float or double values into strings and funnel into the String overloads, which build a
 * config! line. Every command goes out through send, so an override of send sees all traffic.
 * Listeners register through the PropertyChangeBroadcaster methods, backed by a
 * PropertyChangeSupport whose event source is this client.
 */
package com.telvovan.srfs.client.source.data;

import com.telvovan.io.CommandFailedException;
import com.telvovan.srfs.client.SRFSCommandClient;
import com.telvovan.util.PropertyChangeBroadcaster;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class DataCommandClient implements PropertyChangeBroadcaster {

    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * Both references are set once by the constructor and are protected so subclasses can build
     * their own commands with them.
     */
    protected SRFSCommandClient commandClient = null;
    protected DataSource dataSource = null;

    /**
     * isSubscribed is false once the source is marked dead, so dead and unsubscribed sources are
     * both rejected here; a null dataSource fails at this call with a NullPointerException.
     */
    public DataCommandClient(SRFSCommandClient commandClient, DataSource dataSource) {
        if (!(dataSource.isSubscribed())) {
            throw new IllegalArgumentException("Command clients can only be created for actively subscribed sources");
        }
        this.commandClient = commandClient;
        this.dataSource = dataSource;
    }

    public SRFSCommandClient getSRFSCommandClient() {
        return commandClient;
    }

    public DataSource getSource() {
        return dataSource;
    }

    public void refreshConfiguration() {

    }

    /**
     * Returns the same "config! <identifier>" prefix that setConfigValue(String, String) starts
     * with, with no key or value appended.
     */
    public String getBaseSetConfigString() {
        return String.format("%s %s", "config!", commandClient.getSourceCommandIdentifier(dataSource));
    }

    /**
     * Fetches the whole configuration of the source in one config? command; the getConfigValue
     * methods parse this reply.
     */
    public String getConfigReply() throws CommandFailedException {
        String cmd = String.format("%s %s", "config?", commandClient.getSourceCommandIdentifier(dataSource));
        return send(cmd);
    }

    /**
     * The reply from the SRFSCommandClient is passed back unchanged.
     */
    public String send(String cmd) throws CommandFailedException {
        return commandClient.send(cmd);
    }

    /**
     * Sends a config? command dataSource the source, specified by key, returning
     * the 'raw' value string.
     *
     * @param key
     * @returns the config value, as returned by the device or null if the key
     * was not found.
     * @throws CommandFailedException
     */
    public String getConfigValue(String key) throws CommandFailedException {

        // Each lookup sends a fresh config? command, so reading several keys costs one round trip
        // per key.
        String reply = getConfigReply();
        String[] tokens = reply.split(" ");
        // The loop stops one token short of the end so tokens[i + 1] stays in range, and a key
        // that is the last token yields null. Matching ignores case and the first match wins: for
        // a reply "x SPAN 100" and key "span", tokens[1] matches and "100" is returned.
        for (int i = 0; i < tokens.length - 1; i++) {
            if (tokens[i].equalsIgnoreCase(key)) {
                return tokens[i + 1];
            }
        }

        return null;
    }

    public String getConfigValue(String key, String channel) throws CommandFailedException {
        String reply = getConfigReply();
        // "A" and "B" are mapped to their first channel, so channel "b" with key "gain" searches
        // for "B1:gain". Other channels are used as given, and a null channel becomes "null"
        // through String.valueOf.
        if ("A".equalsIgnoreCase(channel)) {
            channel = "A1";
        } else if ("B".equalsIgnoreCase(channel)) {
            channel = "B1";

        }
        String prefixedKey = new StringBuilder(String.valueOf(channel)).append(":").append(key).toString();

        String[] tokens = reply.split(" ");
        // Same scan as getConfigValue(String), but against the channel-prefixed key.
        for (int i = 0; i < tokens.length - 1; i++) {
            if (tokens[i].equalsIgnoreCase(prefixedKey)) {
                return tokens[i + 1];
            }
        }

        return null;
    }

    /**
     * Sends a config! command dataSource the open source, where key=val.
     *
     * @param key
     * @param val
     * @throws CommandFailedException
     */
    public void setConfigValue(String key, int val) throws CommandFailedException {
        // The numeric overloads convert with the wrapper's toString, so 0.5f is sent as "0.5" and
        // the double 1e9 as "1.0E9".
        setConfigValue(key, Integer.toString(val));
    }

    public void setConfigValue(String key, long val) throws CommandFailedException {
        setConfigValue(key, Long.toString(val));
    }

    public void setConfigValue(String key, float val) throws CommandFailedException {
        setConfigValue(key, Float.toString(val));
    }

    public void setConfigValue(String key, double val) throws CommandFailedException {
        setConfigValue(key, Double.toString(val));
    }

    public void setConfigValue(String key, String val) throws CommandFailedException {
        // Sends "config! <identifier> <key> <val>"; the reply is ignored, so failure shows only as
        // a CommandFailedException from send.
        String cmd = String.format("%s %s %s %s",
                "config!",
                commandClient.getSourceCommandIdentifier(dataSource),
                key,
                val);
        send(cmd);
    }

    public void setConfigValue(String key, int val, String channel) throws CommandFailedException {
        setConfigValue(key, Integer.toString(val), channel);
    }

    public void setConfigValue(String key, long val, String channel) throws CommandFailedException {
        setConfigValue(key, Long.toString(val), channel);
    }

    public void setConfigValue(String key, float val, String channel) throws CommandFailedException {
        setConfigValue(key, Float.toString(val), channel);
    }

    public void setConfigValue(String key, double val, String channel) throws CommandFailedException {
        setConfigValue(key, Double.toString(val), channel);
    }

    public void setConfigValue(String key, String val, String channel) throws CommandFailedException {
        // Channel and key are joined by a colon: channel "A1", key "gain" and val "3" give
        // "config! <identifier> A1:gain 3". Unlike the getter, the channel is not mapped here, so
        // "A" is sent as "A:gain".
        String cmd = String.format("%s %s %s:%s %s",
                "config!",
                commandClient.getSourceCommandIdentifier(dataSource),
                channel,
                key,
                val);
        send(cmd);
    }

    public void setConfigValues(String keys[], int vals[]) throws CommandFailedException {
        // Together the three checks reject a null on either side, with a message naming which one.
        // Lengths are checked later by the String overload.
        if (keys == null && vals == null) {
            throw new CommandFailedException("Null keys and values");
        }
        if (keys != null && vals == null) {
            throw new CommandFailedException("Null values");
        }
        if (keys == null && vals != null) {
            throw new CommandFailedException("Null keys");
        }
        // Values are converted in index order, so stringVals[i] stays paired with keys[i]. Empty
        // arrays pass through here and are rejected by the String overload.
        String stringVals[] = new String[vals.length];
        for (int i = 0; i < vals.length; i++) {
            stringVals[i] = Integer.toString(vals[i]);
        }
        setConfigValues(keys, stringVals);
    }

    /**
     * Same checks and conversion as the int overload, using Long.toString.
     */
    public void setConfigValues(String keys[], long vals[]) throws CommandFailedException {

        if (keys == null && vals == null) {
            throw new CommandFailedException("Null keys and values");
        }
        if (keys != null && vals == null) {
            throw new CommandFailedException("Null values");
        }
        if (keys == null && vals != null) {
            throw new CommandFailedException("Null keys");
        }
        String stringVals[] = new String[vals.length];
        for (int i = 0; i < vals.length; i++) {
            stringVals[i] = Long.toString(vals[i]);
        }
        setConfigValues(keys, stringVals);
    }

    /**
     * Same checks and conversion as the int overload, using Float.toString.
     */
    public void setConfigValues(String keys[], float vals[]) throws CommandFailedException {

        if (keys == null && vals == null) {
            throw new CommandFailedException("Null keys and values");
        }
        if (keys != null && vals == null) {
            throw new CommandFailedException("Null values");
        }
        if (keys == null && vals != null) {
            throw new CommandFailedException("Null keys");
        }
        String stringVals[] = new String[vals.length];
        for (int i = 0; i < vals.length; i++) {
            stringVals[i] = Float.toString(vals[i]);
        }
        setConfigValues(keys, stringVals);
    }

    /**
     * Same checks and conversion as the int overload, using Double.toString.
     */
    public void setConfigValues(String keys[], double vals[]) throws CommandFailedException {
        if (keys == null && vals == null) {
            throw new CommandFailedException("Null keys and values");
        }
        if (keys != null && vals == null) {
            throw new CommandFailedException("Null values");
        }
        if (keys == null && vals != null) {
            throw new CommandFailedException("Null keys");
        }
        String stringVals[] = new String[vals.length];
        for (int i = 0; i < vals.length; i++) {
            stringVals[i] = Double.toString(vals[i]);
        }
        setConfigValues(keys, stringVals);
    }

    public void setConfigValues(String keys[], String vals[]) throws CommandFailedException {
        // The empty test runs first, so keys {} with vals {"1"} reports "No keys or values" rather
        // than a count mismatch.
        if (keys.length == 0 || vals.length == 0) {
            throw new CommandFailedException("No keys or values passed in");
        }
        if (keys.length != vals.length) {
            throw new CommandFailedException("Mismatched key/value count.  " + keys.length + " keys, " + vals.length + " values");
        }

        // Builds one line for all pairs: keys {"span","cf"} with vals {"100","5"} give "config!
        // <identifier> span 100 cf 5 ", with a trailing space.
        StringBuilder builder = new StringBuilder(48);
        builder.append("config!");//add command
        builder.append(" ");
        builder.append(commandClient.getSourceCommandIdentifier(dataSource));//add source
        builder.append(" ");

        //add key value pairs
        for (int i = 0; i < keys.length; i++) {
            builder.append(keys[i]);//key
            builder.append(" ");
            builder.append(vals[i]);//val
            builder.append(" ");
        }
        System.out.println("Multi-config string: " + builder.toString());
        send(builder.toString());
    }

    /**
     * Sends a read? command dataSource the open source, formatting the key and
     * source to the reply string. Returns key's value from the reply, or
     * null if not found in the reply.
     *
     * @param key
     * @return
     * @throws CommandFailedException
     */
    public String readValue(String key) throws CommandFailedException {

        // Sends "read? <identifier> <key>". Returns the token after the first case-insensitive
        // match of key in the reply, or null if key is absent or is the last token.
        String cmd = String.format("%s %s %s",
                "read?",
                commandClient.getSourceCommandIdentifier(dataSource),
                key);
        String reply = send(cmd);

        String[] tokens = reply.split(" ");
        for (int i = 0; i < tokens.length - 1; i++) {
            if (tokens[i].equalsIgnoreCase(key)) {
                return tokens[i + 1];
            }
        }

        return null;
    }

    /**
     * Sends a write! command dataSource the open source, writing the value to
     * the specified key, formatting the key and source to the reply string.
     * Returns key's value from the reply, or null if not found.
     *
     * @param key
     * @param value
     * @return
     * @throws CommandFailedException
     */
    public String writeValue(String key, String value) throws CommandFailedException {

        // The returned value comes from the reply text, not from the value argument, using the
        // same scan as readValue.
        String cmd = String.format("%s %s %s %s",
                "write!",
                commandClient.getSourceCommandIdentifier(dataSource),
                key, value);
        String reply = send(cmd);

        String[] tokens = reply.split(" ");
        for (int i = 0; i < tokens.length - 1; i++) {
            if (tokens[i].equalsIgnoreCase(key)) {
                return tokens[i + 1];
            }
        }

        return null;
    }


    /* -------------------------------------------------------- */
    /* PropertyChangeBroadcaster Implementation                 */
    /* -------------------------------------------------------- */

    @Override
    public final PropertyChangeSupport getPropertyChangeSupport() {
        return propertyChangeSupport;
    }

    @Override
    public final void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // Skips the call when no listener is registered for this name or for all properties.
        // PropertyChangeSupport itself also drops events whose old and new values are equal and
        // non-null.
        if (getPropertyChangeSupport().hasListeners(propertyName)) {
            getPropertyChangeSupport().firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    @Override
    public final void addPropertyChangeListener(PropertyChangeListener listener) {
        getPropertyChangeSupport().addPropertyChangeListener(listener);
    }

    @Override
    public final void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        getPropertyChangeSupport().addPropertyChangeListener(propertyName, listener);
    }

    @Override
    public final void removePropertyChangeListener(PropertyChangeListener listener) {
        getPropertyChangeSupport().removePropertyChangeListener(listener);
    }

    @Override
    public final void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        getPropertyChangeSupport().removePropertyChangeListener(propertyName, listener);
    }
}
