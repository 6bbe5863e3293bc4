/*
 * Picks how an argument or result is (de)serialized: as a single value, a collection or a map.
 */
package ru.cymebex.json.rpc.Annotations;

public enum DataType
{
    Plain,
    Collection,
    Map
}
