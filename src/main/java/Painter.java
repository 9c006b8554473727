/**
 * Declares no members, so implementing it adds no methods.
 */
interface Painter
{
}
