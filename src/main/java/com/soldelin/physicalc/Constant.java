/*
 * Holds one physical constant as a plain value record: a display name, a symbol, unit text, a
 * numeric value, a base and exponent pair kept as text, and two integers.
 * ConstantsDatabase.getAllConstants builds these from table rows. It passes the row's key as
 * mIndex and the row's position in the result as id. Only getters expose the fields, so a Constant
 * does not change after construction.
 */
package com.soldelin.physicalc;

import java.util.Objects;

public final class Constant {

    public Constant(int mIndex, String name, String symbol, String units, double value, String valueUnitsBase,
                    String valueUnitsExponent, int id) {
        this.mIndex = mIndex;
        this.name = name;
        this.symbol = symbol;
        this.units = units;
        this.value = value;
        this.base = valueUnitsBase;
        this.exponent = valueUnitsExponent;
        this.id = id;
    }

    /**
     * Placeholder with empty strings, a zero value and id -1. Because getAllConstants numbers ids
     * from 0, -1 matches no listed row position.
     */
    public Constant() {this(0, "", "", "", 0,
                            "","",-1);}
    private int mIndex;
    private String name;
    private String symbol;
    private String units;
    private double value;


    private String base;

    private String exponent;
    private int id;

    public final String getBase() {
        return this.base;
    }

    public final String getExponent() {
        return this.exponent;
    }

    public final int getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    public final String getSymbol() {
        return this.symbol;
    }

    public final String getUnits() {
        return this.units;
    }

    public final double getValue() {
        return this.value;
    }

    /**
     * All eight fields take part, including mIndex, which has no getter. The value is compared
     * with Double.compare, so NaN equals NaN while 0.0 and -0.0 differ, which matches the bit
     * pattern used in hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Constant) {
                Constant other = (Constant) o;
                if (mIndex == other.mIndex && Objects.equals(name, other.name)
                        && Objects.equals(symbol, other.symbol) && Objects.equals(units, other.units)
                        && Double.compare(value, other.value) == 0 && Objects.equals(base, other.base)
                        && Objects.equals(exponent, other.exponent) && id == other.id) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = mIndex * 31;
        result = (result + (name != null ? name.hashCode() : 0)) * 31;
        result = (result + (symbol != null ? symbol.hashCode() : 0)) * 31;
        result = (result + (units != null ? units.hashCode() : 0)) * 31;
        // Folds the 64-bit pattern of value into 32 bits by XOR of its high and low halves; null
        // strings add 0 to the hash.
        long valueBits = Double.doubleToLongBits(value);
        result = ((result + (int) (valueBits ^ valueBits >>> 32)) * 31 + (base != null ? base.hashCode() : 0)) * 31;
        return (result + (exponent != null ? exponent.hashCode() : 0)) * 31 + id;
    }

    @Override
    public String toString() {
        return "ConstantDataSet(mIndex=" + mIndex + ", name=" + name + ", symbol=" + symbol + ", units=" + units
                + ", value=" + value + ", base=" + base + ", exponent=" + exponent + ", id=" + id + ")";
    }

}
