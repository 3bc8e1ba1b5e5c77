/*
 * Converts decimal text, read one character at a time from the inherited reader, into a float.
 * parseFloat records the sign, keeps up to nine significant digits in an int mantissa plus a
 * running power-of-ten offset, adds any explicit exponent, and passes mantissa and total exponent
 * to composeFloat, which scales by the precomputed table in double and narrows once to float.
 * Every return path leaves currentChar on the first character not consumed, so the caller can keep
 * scanning from there. Characters that cannot start or continue a part of the number go to
 * unexpectedChar.
 */
package pdf.graphics;

import java.io.IOException;

public abstract class NumberParser extends BaseParser {
    /**
     * Holds 10^0 through 10^127; composeFloat indexes it only with exponents 1 to 127 or negated
     * exponents 1 to 125, so every lookup stays inside the array.
     */
    private static final double[] POWERS_OF_TEN = new double[128];

    static {
        int i = 0;
        while (true) {
            double[] dArr = POWERS_OF_TEN;
            if (i < dArr.length) {
                dArr[i] = Math.pow(10.0d, (double) i);
                i++;
            } else {
                break;
            }
        }
    }

    /**
     * Returns mantissa * 10^exponent as a float.
     */
    public static float composeFloat(int mantissa, int exponent) {
        float result;
        // Exponents below -125 give 0 whatever the mantissa, and exponents of 128 or more give an
        // infinity with the mantissa's sign; neither case reads the table.
        if (exponent >= -125) {
            if (mantissa == 0) {
                return 0.0f;
            }
            if (exponent >= 128) {
                if (mantissa > 0) {
                    return Float.POSITIVE_INFINITY;
                }
                return Float.NEGATIVE_INFINITY;
            } else if (exponent == 0) {
                return (float) mantissa;
            } else {
                if (mantissa >= 67108864) {
                    mantissa++;
                }
                // Scaling runs in double and narrows once. composeFloat(125, -2) computes 125 /
                // 100.0 = 1.25 before the cast, and double results beyond float range become
                // infinity or 0 on the cast.
                if (exponent > 0) {
                    result = (float) (((double) mantissa) * POWERS_OF_TEN[exponent]);
                } else {
                    result = (float) (((double) mantissa) / POWERS_OF_TEN[-exponent]);
                }
                return result;
            }
        } else {
            return 0.0f;
        }
    }

    /**
     * Reads a number with optional sign, fraction and exponent, starting at the current character.
     * At most 9 mantissa digits and 3 exponent digits are kept.
     */
    protected float parseFloat() throws ContentParseException, IOException {
        boolean isPositive;
        boolean expIsPositive = true;
        int exponent = 0;
        // A leading '+' or '-' is consumed and recorded in isPositive; the sign is applied to the
        // mantissa only in the composeFloat calls.
        int ch = this.currentChar;
        if (ch != 43) {
            if (ch == 45) {
                isPositive = false;
                this.currentChar = this.reader.read();
            } else {
                isPositive = true;
            }
        } else {
            isPositive = true;
            this.currentChar = this.reader.read();
        }
        // fractionDigits is the power of ten to apply to intVal: integer digits beyond the ninth
        // raise it, and each kept fraction digit lowers it.
        int fractionDigits;
        int intVal;
        int digitsRead;
        boolean hasIntegerPart;
        integerPart:
        {
            afterLeadingZeros:
            {
                firstDigit:
                switch (this.currentChar) {
                    // A number may start with '.', as in .5; hasIntegerPart stays false, which
                    // makes a lone '.' an error further on.
                    case 46:
                        digitsRead = 0;
                        fractionDigits = 0;
                        intVal = 0;
                        hasIntegerPart = false;
                        break integerPart;
                    case 48:
                        // skip leading zeros
                        while (true) {
                            this.currentChar = this.reader.read();
                            // A zero followed by '.', 'e' or 'E' keeps intVal at 0 and goes on to
                            // the fraction or exponent; any other non-digit ends the number as
                            // 0.0f without calling unexpectedChar.
                            if (this.currentChar == 46 || this.currentChar == 69 || this.currentChar == 101) {
                                break;
                            }
                            switch (this.currentChar) {
                                case 48:
                                    continue;
                                case 49:
                                case 50:
                                case 51:
                                case 52:
                                case 53:
                                case 54:
                                case 55:
                                case 56:
                                case 57:
                                    break firstDigit;
                                default:
                                    return 0.0f;
                            }
                        }
                        digitsRead = 0;
                        fractionDigits = 0;
                        intVal = 0;
                        break afterLeadingZeros;
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                        break;
                    default:
                        // Any other first character is reported through unexpectedChar, and 0.0f
                        // is returned if that call returns.
                        unexpectedChar(this.currentChar);
                        return 0.0f;
                }
                digitsRead = 0;
                fractionDigits = 0;
                intVal = 0;
                while (true) {
                    // At most nine digits enter intVal, which keeps it below 1,000,000,000 and
                    // inside int range; each further integer digit adds one to fractionDigits
                    // instead. Example: 12345678901 gives intVal 123456789 and fractionDigits 2.
                    if (digitsRead < 9) {
                        digitsRead++;
                        intVal = (intVal * 10) + (this.currentChar - 48);
                    } else {
                        fractionDigits++;
                    }
                    this.currentChar = this.reader.read();
                    if (this.currentChar < 48 || this.currentChar > 57) {
                        break;
                    }
                }
            }
            hasIntegerPart = true;
        }
        fractionPart:
        {
            if (this.currentChar == 46) {
                this.currentChar = this.reader.read();
                fractionStart:
                switch (this.currentChar) {
                    case 48:
                        // Applies only before any significant digit; once digits are held, a '0'
                        // falls through to the main fraction loop and counts as a digit.
                        if (digitsRead == 0) {
                            // zeros before the first significant digit only shift the exponent
                            while (true) {
                                this.currentChar = this.reader.read();
                                // Example .05: this loop leaves fractionDigits at -1, then the 5
                                // makes intVal 5 and fractionDigits -2, giving 5 * 10^-2.
                                fractionDigits--;
                                switch (this.currentChar) {
                                    case 48:
                                        continue;
                                    case 49:
                                    case 50:
                                    case 51:
                                    case 52:
                                    case 53:
                                    case 54:
                                    case 55:
                                    case 56:
                                    case 57:
                                        break fractionStart;
                                    default:
                                        // Only zeros after the point: with no integer part, as in
                                        // .00, the result is 0.0f at once; with one, as in 0.00,
                                        // parsing goes on to an optional exponent.
                                        if (!hasIntegerPart) {
                                            return 0.0f;
                                        }
                                        break fractionPart;
                                }
                            }
                        }
                        break;
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                        break;
                    default:
                        // A '.' with no digit on either side is reported as unexpected; a trailing
                        // '.' after integer digits, as in 5., is accepted.
                        if (!hasIntegerPart) {
                            unexpectedChar(this.currentChar);
                            return 0.0f;
                        }
                        break fractionPart;
                }
                while (true) {
                    // Fraction digits past the ninth significant digit are read and dropped
                    // without changing fractionDigits, so 1.2345678901 parses as 123456789 *
                    // 10^-8.
                    if (digitsRead < 9) {
                        digitsRead++;
                        intVal = (intVal * 10) + (this.currentChar - 48);
                        fractionDigits--;
                    }
                    this.currentChar = this.reader.read();
                    if (this.currentChar < 48 || this.currentChar > 57) {
                        break;
                    }
                }
            }
        }
        // An exponent needs an optional sign followed by at least one digit; anything else after
        // 'e' or the sign goes to unexpectedChar.
        if (this.currentChar == 69 || this.currentChar == 101) {
            this.currentChar = this.reader.read();
            exponentSign:
            {
                if (this.currentChar != 43) {
                    if (this.currentChar != 45) {
                        if (this.currentChar >= 48 && this.currentChar <= 57) {
                            break exponentSign;
                        }
                        unexpectedChar(this.currentChar);
                        return 0.0f;
                    }
                    expIsPositive = false;
                }
                this.currentChar = this.reader.read();
                if (this.currentChar < 48 || this.currentChar > 57) {
                    unexpectedChar(this.currentChar);
                    return 0.0f;
                }
            }
            exponentStart:
            switch (this.currentChar) {
                case 48:
                    while (true) {
                        this.currentChar = this.reader.read();
                        switch (this.currentChar) {
                            case 48:
                                continue;
                            case 49:
                            case 50:
                            case 51:
                            case 52:
                            case 53:
                            case 54:
                            case 55:
                            case 56:
                            case 57:
                                break exponentStart;
                            default:
                                return composeFloat(isPositive ? intVal : -intVal, (expIsPositive ? exponent : -exponent) + fractionDigits);
                        }
                    }
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                    break;
                default:
                    return composeFloat(isPositive ? intVal : -intVal, (expIsPositive ? exponent : -exponent) + fractionDigits);
            }
            int expDigits = 0;
            int expVal = 0;
            while (true) {
                // Only the first three exponent digits count and later ones are consumed, so
                // 1e1234 uses exponent 123, which composeFloat turns into infinity.
                if (expDigits < 3) {
                    expDigits++;
                    expVal = (expVal * 10) + (this.currentChar - 48);
                }
                this.currentChar = this.reader.read();
                if (this.currentChar < 48 || this.currentChar > 57) {
                    exponent = expVal;
                    break;
                }
            }
        }
        // Worked example -12.5e-1: intVal 125, fractionDigits -1, exponent 1 negated to -1, so
        // composeFloat(-125, -2) returns -1.25.
        return composeFloat(isPositive ? intVal : -intVal, (expIsPositive ? exponent : -exponent) + fractionDigits);
    }
}
