/*
 * Holds a possibly null value where null stands for absent; of(null) is how callers build an empty
 * result, orElse substitutes a fallback only for null, and equality and hashing follow the held
 * value, so two empty instances are equal and hash to 0.
 */
package app.vast;

public final class Optional<T>{
    public final T value;

    public Optional(T value){
        this.value = value;
    }

    public Optional(){
         this.value = null;
    }

    public static <T> Optional<T> of(T value) {
        return new Optional<T>(value);
    }

    /**
     * A present value always wins, whatever the fallback is.
     */
    public T orElse(T value){
        return this.value != null ? this.value : value;
    };

    @Override
    public boolean equals(Object obj) {
        // self check
        if (this == obj)
            return true;
        // null check
        if (obj == null)
            return false;
        // type check and cast
        if (getClass() != obj.getClass())
            return false;
        Optional other = (Optional) obj;
        if (value == null) {
            if (other.value != null)
                return false;
        } else if (!value.equals(other.value))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return value != null ? value.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Optional{" +
                "value=" + value +
                '}';
    }
}
