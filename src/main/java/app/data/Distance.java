package app.data;

/**
 * A length in kilometres or metres.
 */
public class Distance {

    public enum DistanceUnit {
        KM(1000.0),
        METERS(1.0);

        private final double meters;

        DistanceUnit(double meters) {
            this.meters = meters;
        }
    }

    private final DistanceUnit unit;
    private final double amount;

    public Distance(DistanceUnit unit, double amount) {
        this.unit = unit;
        this.amount = amount;
    }

    /**
     * The length in the given unit; 2 KM gives 2000.0 in METERS.
     */
    public double toUnit(DistanceUnit target) {
        return amount * unit.meters / target.meters;
    }
}
