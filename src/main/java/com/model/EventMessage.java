package com.model;

/**
 * The object posted on the EventBus and received by every onEventMainThread: the kind of event
 * and the data that goes with it.
 */
public class EventMessage<T> {

    public EventType type;
    public T data;

    public EventMessage(EventType type) {
        this.type = type;
    }

    public EventMessage(EventType type, T data) {
        this.type = type;
        this.data = data;
    }

    /**
     * The tag travels as the data, where the subscribers look for it (MainActivity checks
     * Event_Add_Diary's data for "notAnimal").
     */
    @SuppressWarnings("unchecked")
    public void setTag(String tag) {
        this.data = (T) tag;
    }
}
