/*
 * Has no fields; its type alone carries meaning as a message object.
 */
package net.norvonor.norvonor;

public class MyIdEvent {}
