package com.zendeno.core.util.collections.hash;

/**
 * Prime table lengths for open-addressing hash tables.
 */
public class Primes {
	/**
	 * The smallest prime at or above n, but at least 3: double hashing steps modulo length - 2.
	 */
	public static int nextPrime(int n) {
		return (int) nextPrime((long) n);
	}

	public static long nextPrime(long n) {
		if (n <= 3)
			return 3;
		// isPrime tries only odd divisors, so the search must start odd. 10 becomes 11, and 25
		// gives 29.
		if (n % 2 == 0)
			n++;
		while (!isPrime(n))
			n += 2;
		return n;
	}

	private static boolean isPrime(long n) {
		for (long d = 3; d * d <= n; d += 2)
			if (n % d == 0)
				return false;
		return true;
	}
}
