/*
 * Holds one source's name, port, address and subscribed/dead flags, and parse builds it from text
 * of the form "name" or "name:port". getFullName gives "name:port" only while subscribed, and that
 * string drives toString, equals and hashCode, so changing the port or subscription of a source
 * held in a hash set changes its hash. The dead flag overrides subscription, and setDead always
 * resets the port to -1. commandClient is filled in from outside by
 * DataSourceFactory.configureCommandClient.
 */
package com.telvovan.srfs.client.source.data;

import com.telvovan.util.PropertyChangeBroadcaster;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class DataSource implements PropertyChangeBroadcaster {

    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    protected String name = "";
    /**
     * -1 means no port; isPortActive and setDead rely on this value.
     */
    protected int port = -1;
    protected String address = null;
    protected boolean subscribed = false;
    protected boolean dead = false;
    /**
     * Null until DataSourceFactory.configureCommandClient assigns it.
     */
    protected DataCommandClient commandClient = null;

    public DataSource() {
    }

    /**
     * Copy constructor
     *
     * @param that
     */
    public DataSource(DataSource that) {
        // The dead flag and command client are not copied, so the copy starts alive with no
        // client.
        this.address = that.address;
        this.name = that.name;
        this.port = that.port;
        this.subscribed = that.subscribed;
    }

    public DataSourceType getType() {
        return DataSourceType.GENERIC;
    }

    public DataCommandClient getCommandClient() {
        return commandClient;
    }

    public String getFullName() {
        // A subscribed "FFT" on port 5 gives "FFT:5", otherwise "FFT". A subscribed source marked
        // dead keeps the suffix but with the cleared port, giving "FFT:-1".
        return subscribed ? new StringBuilder(String.valueOf(name)).append(":").append(port).toString() : name;
    }

    public String getName() {
        return name;
    }

    public int getPort() {
        return port;
    }

    public boolean isPortActive() {
        return (port != -1) && (!dead);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setName(String name) {
        this.name = name;
        // Null names are stored as null; others are trimmed.
        if (name != null) {
            this.name = name.trim();
        }
    }

    public boolean isSubscribed() {
        return subscribed && (!dead);
    }

    public void setDead(boolean dead) {
        this.dead = dead;
        // The port is cleared on every call, including setDead(false), so reviving a source also
        // needs setPort before isPortActive is true again.
        this.port = -1;
    }

    public boolean isDead() {
        return dead;
    }


    public static DataSource parse(String line) {
        DataSource source = null;
        // Returns null for null or blank input.
        if (line == null || line.trim().equalsIgnoreCase("")) {
            return source;
        }
        source = new DataSource();

        // "name:port" marks a subscribed source
        if (line.indexOf(":") != -1) {
            // "FFT:5" gives name "FFT", port 5 and subscribed. If the part after the colon is
            // missing or not an integer, as in "FFT:" or "FFT:x", the exception is printed and the
            // source keeps name "FFT", port -1 and subscribed false. Unlike setName, the name is
            // not trimmed here.
            String[] tokens = line.split(":");
            source.name = tokens[0];
            try {
                source.port = Integer.parseInt(tokens[1]);
                source.subscribed = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            source.name = line;
            source.subscribed = false;
        }
        return source;
    }

    @Override
    public String toString() {
        return getFullName();
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        // Compares full names ignoring case, so "fft:5" equals "FFT:5", but a subscribed "FFT:5"
        // never equals an unsubscribed "FFT".
        if (o != null && o instanceof DataSource) {
            DataSource that = (DataSource) o;
            result = this.getFullName().equalsIgnoreCase(that.getFullName());
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hash = 7;

        // Built from the full name folded the same way equalsIgnoreCase folds it, so equal
        // sources share a hash code.
        String fullName = getFullName();
        if (fullName != null) {
            for (int i = 0; i < fullName.length(); ) {
                int cp = fullName.codePointAt(i);
                hash = 53 * hash + Character.toLowerCase(Character.toUpperCase(cp));
                i += Character.charCount(cp);
            }
        }
        return hash;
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
