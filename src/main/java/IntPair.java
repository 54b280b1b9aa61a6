/**
 * Holds two public ints, both set together by the constructor.
 */
class IntPair
{
	public int first;
	public int second;
	public IntPair(int x, int y)
	{
		first = x;
		second = y;
	}
}
