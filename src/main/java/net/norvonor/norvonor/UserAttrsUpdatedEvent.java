/*
 * Empty class with no fields, usable only as a distinct type.
 */
package net.norvonor.norvonor;

public class UserAttrsUpdatedEvent {}
