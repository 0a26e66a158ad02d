package com.privilia.footballschedule;

import apiserver.ApiServer;

import org.junit.BeforeClass;

/** Starts the API replacement once for the test classes whose jobs reach it. */
public abstract class WithServer {

    @BeforeClass
    public static void server() throws Exception {
        ApiServer.start();
    }
}
