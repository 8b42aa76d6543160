/*
 * Empty marker event that EduSelect posts before awaiting a DbEduWorkHist.
 */
package net.norvonor.norvonor;

public class EduWorkEvent {
}
