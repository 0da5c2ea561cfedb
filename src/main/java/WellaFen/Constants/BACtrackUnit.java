package WellaFen.Constants;

/**
 * The unit a device reports in. No driver here supports units yet, so it has no values.
 */
public enum BACtrackUnit {
}
