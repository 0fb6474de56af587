/*
 * Validates, normalizes and randomly generates four-character join codes from a 32-symbol alphabet
 * that leaves out I, L, O and U, giving 32^4 = 1,048,576 codes. parse normalizes user input first,
 * then the constructor rejects a wrong length or any outside character.
 */
package net.dornerex.veiled.hosting.protocol.session;

import java.security.SecureRandom;
import java.util.Objects;

public record JoinCode(String value) {
	public static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
	public static final int LENGTH = 4;

	public JoinCode {
		Objects.requireNonNull(value, "value");
		if (value.length() != LENGTH) {
			throw new IllegalArgumentException("Incomplete join code");
		}
		for (int i = 0; i < value.length(); i++) {
			if (ALPHABET.indexOf(value.charAt(i)) < 0) {
				throw new IllegalArgumentException("Noncanonical join code");
			}
		}
	}

	/**
	 * Canonicalizes a user-supplied code: drops spaces and dashes, upper-cases
	 * letters and folds O to 0 and I/L to 1.
	 */
	public static String normalizeInput(String raw) {
		Objects.requireNonNull(raw, "raw");
		var normalized = new StringBuilder(LENGTH);
		for (int i = 0; i < raw.length(); i++) {
			char character = raw.charAt(i);
			if (character == ' ' || character == '-') {
				continue;
			}
			// Only ASCII lowercase is upper-cased, so other letters reach the alphabet check
			// unchanged and fail there.
			char upper = character >= 'a' && character <= 'z'
					? (char) (character - 'a' + 'A')
					: character;
			// Folding runs after upper-casing, so lowercase o, i and l fold too, while U has no
			// fold and is rejected below.
			char folded = switch (upper) {
				case 'O' -> '0';
				case 'I', 'L' -> '1';
				default -> upper;
			};
			if (ALPHABET.indexOf(folded) < 0) {
				throw new IllegalArgumentException("Unsupported code character");
			}
			normalized.append(folded);
			// An overlong input fails at its fifth kept character, while a short one passes and is
			// rejected as incomplete by the constructor in parse; "ab-1o" gives "AB10".
			if (normalized.length() > LENGTH) {
				throw new IllegalArgumentException("Join code is too long");
			}
		}
		return normalized.toString();
	}

	public static JoinCode parse(String raw) {
		return new JoinCode(normalizeInput(raw));
	}

	public static JoinCode generate(SecureRandom random) {
		Objects.requireNonNull(random);
		char[] value = new char[LENGTH];
		for (int i = 0; i < value.length; i++) {
			value[i] = ALPHABET.charAt(random.nextInt(ALPHABET.length()));
		}
		return new JoinCode(new String(value));
	}
}
