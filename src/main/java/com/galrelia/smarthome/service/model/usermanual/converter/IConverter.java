/*
 * Single-method contract turning a source object of type S into a T.
 */
package com.galrelia.smarthome.service.model.usermanual.converter;

public interface IConverter<S, T> {
    T connverter(S source);
}
