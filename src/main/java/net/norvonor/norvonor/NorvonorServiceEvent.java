/*
 * Fieldless class whose instances convey nothing beyond their type.
 */
package net.norvonor.norvonor;

public class NorvonorServiceEvent {
}
