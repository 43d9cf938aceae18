package zaldenor.servlet;

import javax.servlet.ServletException;

public class ZaldenorServletConfigException extends ServletException
{
    public ZaldenorServletConfigException(String msg)
    {
        super(msg);
    }
}
