/*
 * Declares only int constants with no behavior: return value codes, a Java client code, function,
 * query and metadata codes, and data type bases, read by implementing classes or through static
 * references as compile-time constants.
 */
package tmax.webt.rpc;

/**
 * TmaxRPC interface.
 * defines types of tmax RPC.
 */
public interface TmaxRPC {
	
    /** Constants for tmax RPC value types. */
    public static final int	TMAXRPC_RV_VOID		= 0;
    /**
     * TMAXRPC_RV_VOID is the only zero value; every other return value code is a large int
     * distinct from each data type base below.
     */
    public static final int	TMAXRPC_RV_CHAR		= 67208865;
    public static final int	TMAXRPC_RV_SHORT	= 134317730;
    public static final int	TMAXRPC_RV_INT		= 201426595;
    public static final int	TMAXRPC_RV_LONG		= 268535460;
    public static final int	TMAXRPC_RV_FLOAT	= 335644325;
    public static final int	TMAXRPC_RV_DOUBLE	= 402753190;
    public static final int	TMAXRPC_RV_STRING	= 469862055;
    public static final int	TMAXRPC_RV_CARRAY	= 536970920;
    
    /** Constants for tmax RPC client types.*/
    public static final int 	TMAXRPC_CLIENT_JAVA = 5;

    /**
     * Like the type codes, these function, query and metadata codes are plain ints, and none of
     * them equals any other constant in this interface.
     */
    public static final int	TMAXRPC_FUNC_INDEX	= 268535465;
    public static final int	TMAXRPC_FUNC_NAME	= 469862063;
    public static final int	TMAXRPC_QUERY		= 469862058;
    public static final int	TMAXRPC_OUTVARS		= 469862059;

	public static final int 	TMAXRPC_META_REQUEST = 268535468;
	public static final int 	TMAXRPC_META_FLD_SZ = 268535469;
	public static final int 	TMAXRPC_SELECT_ROWS = 268535470;

    /**
     * Constants for tmax RPC data types.
     */
    public static final int	TMAXRPC_CHAR_BASE	= 67308865;
    public static final int	TMAXRPC_SHORT_BASE	= 134517729;
    public static final int	TMAXRPC_INT_BASE	= 201726593;
    public static final int	TMAXRPC_LONG_BASE	= 268935457;
    public static final int	TMAXRPC_FLOAT_BASE	= 336144321;
    public static final int	TMAXRPC_DOUBLE_BASE	= 403353185;
    public static final int	TMAXRPC_STRING_BASE	= 470562049;
    public static final int	TMAXRPC_BINARY_BASE	= 537770913;
	    
}
