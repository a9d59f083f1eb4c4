package app.resources;

/**
 * Empty generic class. It carries its type parameter only and has no members.
 */
public class TypeHolder<D> {

}
