# The USB-Blaster (USB id 09FB:6001), an FTDI FT245, through libftdi1
require 'ffi'

class USBBlaster
  module FTDI
    extend FFI::Library
    begin
      ffi_lib ['ftdi1', 'libftdi1.so.2']
      attach_function :ftdi_new, [], :pointer
      attach_function :ftdi_usb_open, [:pointer, :int, :int], :int
      attach_function :ftdi_write_data, [:pointer, :buffer_in, :int], :int
      attach_function :ftdi_read_data, [:pointer, :buffer_out, :int], :int
      attach_function :ftdi_usb_close, [:pointer], :int
      attach_function :ftdi_free, [:pointer], :void
    rescue LoadError
    end
  end

  def open
    return false unless FTDI.respond_to?(:ftdi_new)
    @ftdi = FTDI.ftdi_new
    return true if FTDI.ftdi_usb_open(@ftdi, 0x09FB, 0x6001) == 0
    FTDI.ftdi_free(@ftdi)
    false
  end

  def write(bytes)
    FTDI.ftdi_write_data(@ftdi, bytes, bytes.size)
  end

  def read(n)
    data = ''.b
    buffer = FFI::MemoryPointer.new(:uchar, n)
    while data.size < n
      got = FTDI.ftdi_read_data(@ftdi, buffer, n - data.size)
      raise IOError, "USB-Blaster read failed: #{got}" if got < 0
      data << buffer.read_bytes(got)
    end
    data
  end

  def close
    FTDI.ftdi_usb_close(@ftdi)
    FTDI.ftdi_free(@ftdi)
  end
end
