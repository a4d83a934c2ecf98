/*
 * Declares an empty test class with no fields, hooks or test cases.
 */
package com.avos.backend.comm.zk;

public class DefaultWatcherTests {

}
