package com.pelrario.froginphone.service;

/**
 * Intent action strings that FrogService.onStartCommand compares against.
 */
public class ServiceActions {

    public static String startForegroundAction = "com.pelrario.froginphone.service.action.startforeground";
    public static String stopForegroundAction = "com.pelrario.froginphone.service.action.stopforeground";
}
