// Stand-in for Google Play services' light availability checker: the base of ApiAvailability.
package playservices;

public class ApiAvailabilityLight {
}
