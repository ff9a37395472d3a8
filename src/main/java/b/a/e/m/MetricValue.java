/*
 * Pairs a numeric value with a text label, starting at 0.0 and an empty string rather than null.
 */
package b.a.e.m;

public class MetricValue {
    public String label;
    public double value;

    public MetricValue() {
        this.value = 0.0D;
        this.label = "";
    }

    public double getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
