/*
 * Holds one name and an optional value as an HTTP-style parameter, with value-based equality,
 * hashing and a name=value text form.
 */
package app.parsing;

import org.apache.http.util.Args;
import util.HashUtils;

import java.io.Serializable;

/**
 * An immutable pair. The name must pass Args.notNull, and the value may be null.
 */
public class NameValuePair implements org.apache.http.NameValuePair, Cloneable, Serializable {

    private final String name;
    private final String value;

    public NameValuePair(final String name, final String value) {
        super();
        this.name = Args.notNull(name, "Name");
        this.value = value;
    }

    @Override
    public Object clone()  throws CloneNotSupportedException {
        // A shallow copy is enough because both fields are Strings, which are immutable.
        return super.clone();
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) return true;
        // instanceof also accepts subclasses. Names compare with equals and values null-safely, so
        // two pairs with null values are equal when their names match.
        if (object instanceof NameValuePair) {
            final NameValuePair that = (NameValuePair) object;
            return this.name.equals(that.name)
                    && HashUtils.equalsNullSafe(this.value, that.value);
        } else {
            return false;
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getValue() {
        return this.value;
    }

    @Override
    public int hashCode() {
        // Starts at 17 and folds in name then value, the same two fields that equals compares.
        int hash = 17;
        hash = HashUtils.hashCombine(hash, this.name);
        hash = HashUtils.hashCombine(hash, this.value);
        return hash;
    }

    @Override
    public String toString() {
        // A null value prints only the name, without an equals sign.
        if(this.value == null) {
            return this.name;
        }
        // The builder gets the exact capacity for name, equals sign and value; for example, a and
        // bc give a=bc, length 4.
        final int len = this.name.length() + 1 + this.value.length();

        return new StringBuilder(len)
                .append(this.name)
                .append("=")
                .append(this.value).toString();

    }
}
