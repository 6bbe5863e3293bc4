/*
 * Defines the RPC methods that the servlet and generator tests call: a static sum over a
 * collection argument delivered as a Stream, and an instance method that builds an Order. Order is
 * @JSONSerializable, so it returns to the client as a JSON object, with the Shape enum as its
 * name.
 */
package ru.cymebex.json.rpc.example;

import java.util.Map;
import java.util.stream.Stream;

import ru.cymebex.json.DefaultPropertySerializer;
import ru.cymebex.json.JSONProperty;
import ru.cymebex.json.JSONSerializable;
import ru.cymebex.json.rpc.Annotations.DataType;
import ru.cymebex.json.rpc.Annotations.JRPCArgument;
import ru.cymebex.json.rpc.Annotations.JRPCMethod;

/**
 * Example service: static methods are called as they are, instance methods on the instance given
 * to addTargetInstance.
 */
public class ExampleService
{
    public enum Shape
    {
        CIRCLE, SQUARE
    }

    @JSONSerializable
    public static class Order
    {
        @JSONProperty
        public String customer;
        @JSONProperty
        public Shape shape;
        @JSONProperty
        public int items;
    }

    /**
     * Set per instance, so the result of order depends on which instance was passed to
     * addTargetInstance.
     */
    private final String shop;

    public ExampleService(String shop)
    {
        this.shop = shop;
    }

    @JRPCMethod
    public static int sum(@JRPCArgument(name = "values", dataType = DataType.Collection, type = Integer.class) Stream<Integer> values)
    {
        return values.mapToInt(Integer::intValue).sum();
    }

    @JRPCMethod
    public Order order(@JRPCArgument(name = "customer") String customer,
                       @JRPCArgument(name = "shape") Shape shape,
                       @JRPCArgument(name = "items", dataType = DataType.Map, type = {String.class, Integer.class},
                               serializer = {DefaultPropertySerializer.class, DefaultPropertySerializer.class}) Map<String, Integer> items)
    {
        var order = new Order();
        order.customer = customer + "@" + shop;
        order.shape = shape;
        // An empty map gives 0 items.
        order.items = items.values().stream().mapToInt(Integer::intValue).sum();
        return order;
    }
}
