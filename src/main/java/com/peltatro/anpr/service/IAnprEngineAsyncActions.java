/*
 * Engine actions to start and end recognition and to update parameters, each returning an int
 * status.
 */
package com.peltatro.anpr.service;

public interface IAnprEngineAsyncActions {

    int beginRecognition(AnprParams forceParamsOrNull);
    int endRecognition();

    int updateParameters(AnprParams newParametersOrNull);
}
