package unnamed;

/**
 * Static helpers for 16.16 fixed-point numbers, where 65536 stands for 1.0 and angles are radians.
 */
public final class FixedMath {

	public static final int sign(int x) {
		return (x > 0 ? 1 : (x < 0 ? -1 : 0));
	}

	/**
	 * Have to use longs in order to prevent overflow
	 */
	public static final int mul(int a, int b) {
		// Example: 1.5 * 2.0 = 98304 * 131072 >> 16 = 196608 (3.0); a result beyond int range is
		// truncated by the cast.
		return (int) (((long) a) * ((long) b) >> 16);
	}

	public static final int div(int a, int b) {
		// The dividend is shifted before dividing to keep 16 fraction bits; b == 0 throws
		// ArithmeticException.
		return (int) ((((long) (a)) << 16) / b);
	}

	public static final int sin(int radians) {
		int sign = radians >= 0 ? 1 : -1;
		radians = mul(sign * radians << 1, 20861); // |x| * 2/PI, in quarter turns
		int temp = radians & 0x3FFFF; // wrap to one full turn
		int index = temp >> 16; // quadrant
		int offset = temp & 0xFFFF; // fraction within the quadrant

		// f depends on x's quadrant: sin(f) = cos(PI/2 - f), negative in the second half turn
		int quadrant = index & 0x03;
		if ((quadrant & 0x01) == 0) {
			offset = 65536 - offset;
		}
		if ((quadrant & 0x02) != 0) {
			sign = -sign;
		}

		// 1 - x^2/2! + x^4/4! - x^6/6! + x^8/8! - x^10/10!
		int fXt = (mul(offset >> 1, 205887)); // quadrant fraction to radians (times PI/2)
		int fXy = mul(fXt, fXt); // x^2
		fXt = (fXy >> 1); // (x^2)/2!
		int fXsum = 65536 - fXt;
		fXt = mul(mul(fXy, fXt), 5461); // (x^4)/4!
		fXsum += fXt;
		fXt = mul(mul(fXy, fXt), 2185); // (x^6)/6!
		fXsum -= fXt;
		fXt = mul(mul(fXy, fXt), 1170); // (x^8)/8!
		fXsum += fXt;
		fXt = mul(mul(fXy, fXt), 728); // (x^10)/10!
		fXsum -= fXt;

		return fXsum * sign;
	}

	/**
	 * Above 52429 (0.8) in magnitude the series converges slowly, so the sqrt(1 - t^2) identity is
	 * used instead.
	 */
	private static int acos(int t) {
		if (t <= -65536)
			return 205887;
		if (t >= 65536)
			return 0;
		if (t < -52429)
			return 205887 - acos(sqrt(65536 - mul(t, t)));
		if (t > 52429) {
			int t2 = sqrt(65536 - mul(t, t));
			int a;
			if (t2 <= -65536)
				a = -102943;
			else if (t2 >= 65536)
				a = 102943;
			else if (t2 > 52429)
				a = acos(sqrt(65536 - mul(t2, t2)));
			else if (t2 < -52429)
				a = -acos(sqrt(65536 - mul(t2, t2)));
			else {
				a = 0;
				int z2 = mul(t2, t2);
				int z3 = mul(t2, z2);
				int v4 = 10923;
				a += t2;
				a += mul(v4, z3);
				z3 = mul(z3, z2);
				v4 = 4915;
				a += mul(v4, z3);
				z3 = mul(z3, z2);
				v4 = 2926;
				a += mul(v4, z3);
			}
			return a;
		}

		int z2;
		int z3;
		int a;
		a = 102943;
		z2 = mul(t, t);
		// Series coefficients 1/6, 3/40 and 5/112, built with div.
		int v4 = div(65536, 393216);
		a -= t;
		z3 = mul(t, z2);
		a -= mul(v4, z3);
		z3 = mul(z3, z2);
		v4 = div(196608, 2621440);
		a -= mul(v4, z3);
		z3 = mul(z3, z2);
		v4 = div(327680, 7340032);
		a -= mul(v4, z3);
		return a;
	}

	public static final int cos(int radians) {
		// 102944 is about PI/2 (1.5708 * 65536).
		return sin(radians + 102944);
	}

	public static final int atan2(int x, int y) {
		if (0 == x) {
			if (y < 0)
				return 205887;
			return 0;
		}
		if (0 == y) {
			if (x < 0)
				return -102943;
			return 102943;
		}
		int a;
		// The squares are summed as longs and shifted back to 16.16 before sqrt, so large inputs
		// do not overflow int.
		int d = sqrt((int) ((((long) x * (long) x) + ((long) y * (long) y)) >> 16));
		a = acos(d > 0 ? div(y < 0 ? -y : y, d) : (y < 0 ? -y : y));
		if (x < 0 && y < 0)
			a -= 205887;
		else if (x < 0 && y > 0)
			a = -a;
		else if (x > 0 && y < 0)
			a = 205887 - a;
		return a;
	}

	private static final int[] sqrtTable = { 0, 256, 362, 443, 512, 572, 627, 677, 724, 768, 810, 849, 887, 923, 958, 991,
			1024, 1056, 1086, 1116, 1145, 1173, 1201, 1227, 1254, 1280, 1305, 1330, 1355, 1378, 1402, 1425, 1448 };

	public static final int sqrt(int x) {
		if (x < 0)
			return 0;
		if (x < 33) {
			return sqrtTable[x];
		}
		// Shifting left by 4 multiplies by 16 and the root by 4, which the final u2 >>= 2 undoes.
		int num = x;
		// Scale up if the value is too small
		if (num < 16384)
			num <<= 4;
		// Scale down if its too big
		else if (num > 536870912)
			num >>= 4;

		int upper, u2, t = 0, p2;
		if (num > 65000 && num < 66000)
			u2 = (num + 0x10000) >> 1; // values near 1.0 take a direct estimate
		else {
			t = 0;
			upper = (num >> 3) + (2 << 16);
			// The cap keeps mul(u2, u2) inside int range during bisection.
			if (upper > (128 << 16))
				upper = 128 << 16;
			// Get the new bounds
			p2 = num < 4096 ? 0 : 16384; // the root of a scaled value under 1/16 lies below 0.25

			u2 = (upper + p2) >> 1;
			// Perform the bisection method
			for (t = 0; t < 11; t++) {

				if (mul(u2, u2) > num) {
					upper = u2;
				} else {
					p2 = u2;
				}
				u2 = (upper + p2) >> 1;
			}
		}

		// Undo the input scaling
		if (x < 16384)
			u2 >>= 2;
		else if (x > 536870912)
			u2 <<= 2;
		return u2;
	}

	public static int linearStep(int min, int max, int val) {
		// When min == max, the two early returns cover every val, so div never gets a zero range.
		int range = max - min;
		if (val < min) {
			return 0;
		} else if (val >= max) {
			return 65536;
		}
		int valFromMin = val - min;
		int valp = div(valFromMin, range);
		return valp;
	}

}
