/*
 * Immutable value of three strings with value equality. equals compares each field with
 * String.equals and hashCode hashes the same three fields, so equal triples hash alike and can
 * serve as map keys.
 */
package util;

public final class StringTriple {
    private final String first;
    private final String second;
    private final String third;

    public StringTriple(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * The order in which fields are compared does not change the result. A null argument returns
     * false.
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        StringTriple p = (StringTriple)obj;
        if (!getFirst().equals(p.getFirst())) {
            return false;
        }
        if (!getThird().equals(p.getThird())) {
            return false;
        }
        if (!getSecond().equals(p.getSecond())) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return java.util.Objects.hash(first, second, third);
    }

    public String getThird() {
        return third;
    }

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }
}
