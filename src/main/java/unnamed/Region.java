/*
 * Five region constants whose ordinals follow declaration order, from Malaysia_West to Test.
 */
package unnamed;

public enum Region
{
    Malaysia_West,
    Malaysia_East,
    Singapore,
    Cambodia,
    Test
}
