package torlara;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import net.sourceforge.aprog.context.Context;
import net.sourceforge.aprog.tools.Tools;

import org.freeinternals.classfile.core.ClassFile;

/**
 * A server hosting a shared context on which remotely requested tasks are executed.
 * 
 */
@SuppressWarnings("serial")
public final class ContextServer
{
  
  /**
   * [Entry point] Starts a context server.
   */
  public final static void main(String[] arguments) {
    try {
      ServerSocket serverSocket = new ServerSocket(2338, 50, InetAddress.getLoopbackAddress());
      Tools.debugPrint(serverSocket.getLocalSocketAddress());
      Context context = new Context();
      while (!Thread.interrupted()) {
        Socket socket = serverSocket.accept();
        try {
          ObjectInputStream requestObjectInputStream = new ObjectInputStream(socket.getInputStream()) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass objectStreamClass) throws IOException, ClassNotFoundException {
              throw new InvalidClassException(objectStreamClass.getName(), "Requests may only contain strings");
            }
            
            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
              throw new InvalidClassException(Arrays.toString(interfaces), "Requests may only contain strings");
            }
          };
          ObjectOutputStream answerObjectOutputStream = new ObjectOutputStream(socket.getOutputStream());
          CustomClassLoader requester = new CustomClassLoader();
          requester.setNameFilter((String)requestObjectInputStream.readObject());
          @SuppressWarnings("unchecked")
          Class<? extends Task<?>> taskClass = (Class<? extends Task<?>>)requester
            .loadClass((String)requestObjectInputStream.readObject()).asSubclass(Task.class);
          Task<?> task = taskClass.newInstance();
          answerObjectOutputStream.writeObject(task.execute(context));
        } catch (LinkageError linkageError) {
          linkageError.printStackTrace();
        } catch (Exception exception) {
          exception.printStackTrace();
        } finally {
          socket.close();
        }
      }
    } catch (IOException ioException) {
      ioException.printStackTrace();
    }
  }
  
  /**
   * Executes given {@code task} with a context hosted by server running on {@code host} at {@code port}.
   * 
   * @param <T>
   * @param host
   * @param port
   * @param taskClass
   * @return The result of execution as a {@link Serializable}
   */
  public final static <T extends Serializable> T execute(String host, int port, Class<? extends Task<T>> taskClass) {
    try {
      Socket socket = new Socket(host, port);
      try {
        ObjectOutputStream requestObjectOutputStream = new ObjectOutputStream(socket.getOutputStream());
        ObjectInputStream answerObjectInputStream = new ObjectInputStream(socket.getInputStream());
        requestObjectOutputStream.writeObject((taskClass.getPackage().getName() + '.').replaceAll("\\.", "\\\\.") + ".*");
        requestObjectOutputStream.writeObject(taskClass.getName());
        @SuppressWarnings("unchecked")
        T result = (T)answerObjectInputStream.readObject();
        return result;
      } finally {
        socket.close();
      }
    } catch (Exception exception) {
      throw Tools.unchecked(exception);
    }
  }
  
  /**
   * Converts a class into a byte array.
   * 
   * @param cls
   * @return A byte array
   */
  public final static byte[] toByteArray(Class<?> cls) {
    return toByteArray(Tools.getResourceAsStream(cls.getName().replace('.', '/') + ".class"));
  }
  
  /**
   * Converts an input stream into a byte array.
   * 
   * @param inputStream
   * @return A byte array
   */
  public final static byte[] toByteArray(InputStream inputStream) {
    try {
      try {
        byte[] bytes = new byte[Math.max(4096, inputStream.available())];
        byte[] result = new byte[0];
        for (int n = inputStream.read(bytes); n > 0; n = inputStream.read(bytes)) {
          result = Arrays.copyOf(result, result.length + n);
          System.arraycopy(bytes, 0, result, result.length - n, n);
        }
        return result;
      } finally {
        inputStream.close();
      }
    } catch (Exception exception) {
      throw Tools.unchecked(exception);
    }
  }
  
  /**
   * A simple {@link ClassLoader} that reloads classes matching a name filter, used for remote task execution.
   * 
   */
  public final static class CustomClassLoader extends ClassLoader
  {
    private String nameFilter = "";
    
    public CustomClassLoader() {
      super(ContextServer.class.getClassLoader());
    }
    
    /**
     * @return The class name filter
     */
    public final String getNameFilter() {
      return this.nameFilter;
    }
    
    /**
     * @param nameFilter The class name filter to set
     */
    public final void setNameFilter(String nameFilter) {
      this.nameFilter = nameFilter;
    }
    
    /**
     * @see java.lang.ClassLoader#loadClass(java.lang.String)
     */
    @Override
    public final Class<?> loadClass(String name) throws ClassNotFoundException {
      if (!Task.class.getName().equals(name) && ((name).matches(this.getNameFilter()))) {
        final byte[] data = toByteArray(this.getResourceAsStream(name.replace('.', '/') + ".class"));
        try {
          if (!new ClassFile(data).getAccessFlags().toString().contains("interface")) {
            return this.defineClass(name, data, 0, data.length);
          }
        } catch (Exception exception) {
          exception.printStackTrace();
        }
      }
      return this.getParent().loadClass(name);
    }
    
  }
  
  /**
   * Interface of server-side tasks
   * 
   * @param <T>
   */
  public static interface Task<T extends Serializable> extends Serializable
  {
    
    /**
     * Executes this task under control of given {@code context}.
     * 
     * @param context
     * @return The result of execution as a {@link Serializable}
     */
    public T execute(Context context);
    
  }
  
}
