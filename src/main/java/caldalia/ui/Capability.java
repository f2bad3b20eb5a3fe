/*
 * An immutable pair of a label and a dangerous flag, whose equality, hash and text are all built
 * from both fields.
 */
package caldalia.ui;

public final class Capability {
public final String label;
public final boolean dangerous;

public Capability(String label, boolean dangerous) {
        this.label = label;
        this.dangerous = dangerous;
        }
@Override
public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Capability other)) return false;
        // Two capabilities are equal only when the label and the flag both match. A null label
        // throws NullPointerException here and in hashCode.
        if (!this.label.equals(other.label)) return false;
        return this.dangerous == other.dangerous;
        }
@Override
public final int hashCode() {
        int result = label.hashCode();
        // Boolean.hashCode gives 1231 for true and 1237 for false, so the same label with opposite
        // flags always hashes differently.
        result = 31 * result + Boolean.hashCode(dangerous);
        return result;
        }
@Override
public final String toString() {
        return "Cap(label=" + label + ", dangerous=" + dangerous + ")";
        }
}
