/**
 * Combines values through BaseUnit magnitude operations, steered by an int factor. combine adds
 * magnitudes when the factors match and otherwise multiplies the factor by subtractMagnitude's
 * result. combineWith treats the other value as having factor 1, and divideBy swaps the two cases.
 */
public final class ScaledUnit
extends BaseUnit {
    public int factor = 1;

    public ScaledUnit() {
    }

    public ScaledUnit(int value) {
        super(value);
    }

    public final void combine(ScaledUnit other) {
        if (this.factor == other.factor) {
            this.addMagnitude(other);
        } else {
            this.factor *= this.subtractMagnitude(other);
        }
    }

    public final void combineWith(BaseUnit other) {
        if (this.factor == 1) {
            this.addMagnitude(other);
        } else {
            this.factor *= this.subtractMagnitude(other);
        }
    }

    public final void divideBy(ScaledUnit other) {
        if (this.factor == other.factor) {
            this.factor *= this.subtractMagnitude(other);
        } else {
            this.addMagnitude(other);
        }
    }

    public final String toString() {
        Item value = new Item(this, this.factor);
        return value.toString();
    }
}
