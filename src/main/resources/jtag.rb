# JTAG through the USB-Blaster: the calls of the Java class info.relm.JTAG
$LOAD_PATH << File.dirname(__FILE__)
require 'usb_blaster'

module JTAG
  # bit-bang pins of the USB-Blaster; a byte with BYTES set starts byte mode
  TCK = 0x01; TMS = 0x02; NCE = 0x04; NCS = 0x08; TDI = 0x10; LED = 0x20; READ = 0x40; BYTES = 0x80
  PINS = NCE | NCS | LED

  # the TAP states by their SVF names: the next state with TMS low, with TMS high
  NEXT = {
    RESET: [:IDLE, :RESET], IDLE: [:IDLE, :DRSELECT],
    DRSELECT: [:DRCAPTURE, :IRSELECT], DRCAPTURE: [:DRSHIFT, :DREXIT1],
    DRSHIFT: [:DRSHIFT, :DREXIT1], DREXIT1: [:DRPAUSE, :DRUPDATE],
    DRPAUSE: [:DRPAUSE, :DREXIT2], DREXIT2: [:DRSHIFT, :DRUPDATE], DRUPDATE: [:IDLE, :DRSELECT],
    IRSELECT: [:IRCAPTURE, :RESET], IRCAPTURE: [:IRSHIFT, :IREXIT1],
    IRSHIFT: [:IRSHIFT, :IREXIT1], IREXIT1: [:IRPAUSE, :IRUPDATE],
    IRPAUSE: [:IRPAUSE, :IREXIT2], IREXIT2: [:IRSHIFT, :IRUPDATE], IRUPDATE: [:IDLE, :DRSELECT]
  }

  def self.open
    @out = ''.b
    @blaster = USBBlaster.new
    @blaster.open
  end

  def self.close
    flush
    @blaster.close
  end

  def self.flush
    @blaster.write(@out) unless @out.empty?
    @out = ''.b
  end

  def self.clock(tms, tdi)
    pins = PINS | tms * TMS | tdi * TDI
    @out << pins << (pins | TCK)
  end

  def self.reset
    5.times { clock(1, 0) }
  end

  # the shortest TMS path from one state to another
  def self.state(from, to)
    paths = { from => [] }
    queue = [from]
    until paths.key?(to)
      s = queue.shift
      NEXT[s].each_with_index do |n, tms|
        next if paths.key?(n)
        paths[n] = paths[s] + [tms]
        queue << n
      end
    end
    paths[to].each { |tms| clock(tms, 0) }
  end

  # bits of data LSB first, TMS high on the last one: the TAP ends in EXIT1
  def self.shift(bits, data)
    bits.times { |i| clock(i == bits - 1 ? 1 : 0, data[i]) }
  end

  # byte mode: bytes of data LSB first, TMS low, at most 63 bytes a command
  def self.send_bytes(bytes, data, read)
    @out << PINS
    (0...bytes).each_slice(63) do |slice|
      @out << (BYTES | read | slice.size)
      slice.each { |i| @out << ((data >> (8 * i)) & 0xff) }
    end
    bytes
  end

  def self.writeBytes(bytes, data)
    send_bytes(bytes, data, 0)
  end

  def self.readBytes(bytes, data)
    send_bytes(bytes, data, READ)
  end

  # the bytes that readBytes asked for, little-endian, four to a signed 32-bit Integer
  def self.read(bytes = nil)
    flush
    return @blaster.read(1).ord unless bytes
    (@blaster.read(bytes) + "\0" * (-bytes % 4)).unpack('l<*')
  end
end

JTAG
