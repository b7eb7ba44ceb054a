package tmax.webt.io.queue;

/**
 * This class implements an input request for the client.
 */
public class WebtRequest
{
    private final int cd;

    /**
     * creates a new input request object.
     * @param cd The request code.
     */
    public WebtRequest(int cd)
    { this.cd = cd; }

    /** 
     * Returns a request code of the object.
     * @return The request code.
     */
    public synchronized int cd()
    { return cd; }

    public int hashCode()
    { return cd; }

    public boolean equals(Object obj)
    {
        if(obj instanceof WebtRequest) {
            WebtRequest another = (WebtRequest)obj;
            if(cd==another.cd) return true;
        }
        return false;
    }
}
