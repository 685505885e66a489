package br.com.allavio.api.cmd;

/** Holds a value that anonymous classes set and read. */
public class ObjectWrapper<T> {
    public T value;
}
