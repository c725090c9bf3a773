/*
 * Holds a 64-bit value as two int blocks, stored as passed in, plus a shared DEFAULT instance.
 */
package kros.device.rc.pk.gost28147_89;

public class GostKey64
{
	public int[] blocks = new int[2];

	public GostKey64(int[] blocks)
	{
		this.blocks = blocks;
	}

	public static final GostKey64 DEFAULT = new GostKey64(new int[]{0x00000000, 0x00000000});
}
