/*
 * Declares the listener registration and event firing calls of java.beans.PropertyChangeSupport,
 * so an implementer can delegate them to the support object it exposes.
 */
package com.telvovan.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public interface PropertyChangeBroadcaster {
	public PropertyChangeSupport getPropertyChangeSupport();
	public void addPropertyChangeListener(
			PropertyChangeListener listener);
	/**
	 * Registers the listener for changes to the named property only.
	 */
	public void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener);
	public void removePropertyChangeListener(
			PropertyChangeListener listener);
	public void removePropertyChangeListener(String propertyName,
			PropertyChangeListener listener);
	public void firePropertyChange(String propertyName, Object oldValue,
			Object newValue);
}
