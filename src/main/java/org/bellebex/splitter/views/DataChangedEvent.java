/*
 * Empty event type that the tutorial and the bill item view post on the default EventBus after
 * changing bill data.
 */
package org.bellebex.splitter.views;

public class DataChangedEvent {
}
