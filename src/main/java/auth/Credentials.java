package auth;

/**
 * The session's credentials as the web service takes them: the value of the Authorization header
 * ("Bearer &lt;access token&gt;"). The credential helper makes them; WebServiceClient sends them.
 */
public class Credentials
{
    public final String authorization;

    public Credentials(String authorization)
    {
        this.authorization = authorization;
    }
}
